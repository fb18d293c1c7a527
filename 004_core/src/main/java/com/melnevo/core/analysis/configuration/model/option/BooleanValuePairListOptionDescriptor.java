/*
 * Descriptor for pair list options whose second element is a Boolean. The base class handles the
 * pair list; this class only turns each second value from text into a Boolean through the shared
 * BooleanOptionDescriptor parser.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.reflect.Field;

/**
 * A descriptor of a pair list option using {@code Boolean} values.
 */
public class BooleanValuePairListOptionDescriptor extends PairListOptionDescriptorBase<Boolean> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BooleanValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, Boolean.class);
	}

	/** Constructor. */
	@JsonCreator
	public BooleanValuePairListOptionDescriptor(@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		// Jackson calls this constructor when reading a serialized descriptor; only the name and
		// description come from the JSON.
		super(name, description);
	}

	/** {@inheritDoc} */
	@Override
	protected Boolean parseSecond(String value) throws ProjectConfigurationException {
		// Uses the same parser as plain boolean options, so both accept the same spellings. The
		// option name is passed along with the text.
		return BooleanOptionDescriptor.parseBoolean(value, getName());
	}

}
