package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.reflect.Field;

import org.solmerio.lib.commons.collections.PairList;

/** A list of string value pairs, where the value is entered in a text field using a textual delimited representation. */
public class StringValuePairListOptionDescriptor extends PairListOptionDescriptorBase<String> {
	private static final long serialVersionUID = 1L;

	/** Creates a new multi-line property based used for config options on {@link IConfiguration} classes. */
	public StringValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, String.class);
	}

	/** Dummy constructor used by Jackson for deserialization. */
	@JsonCreator
	public StringValuePairListOptionDescriptor(@JsonProperty("name") String name,
											   @JsonProperty("description") String description) {
		super(name, description);
	}

	@Override
	protected String parseSecond(String value) {
		return value;
	}

	/** Parses a pair list from a string. */
	public static PairList<String, String> parseFromString(String optionValue)
			throws ProjectConfigurationException {
		// Same format as the instance parser, for callers that have no descriptor.
		return PairListOptionDescriptorBase.parseFromString(optionValue, value -> value);
	}

}
