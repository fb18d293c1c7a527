package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A list of string value option, where the value is entered in a text field using a textual delimited representation.
 */
public class StringListOptionDescriptor extends CollectionOptionDescriptorBase<List<String>> {
	private static final long serialVersionUID = 1L;

	/** Creates a new multi-line property based used for config options on {@link IConfiguration} classes. */
	public StringListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, "List<String>");
	}

	/**
	 * Constructor with an explicit behaviour.
	 */
	public StringListOptionDescriptor(String name, String description, boolean multilineText,
									  IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** Dummy constructor used by Jackson for deserialization. */
	@JsonCreator
	public StringListOptionDescriptor(@JsonProperty("name") String name,
									  @JsonProperty("description") String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		// The true flag is passed through to the list parser unchanged.
		return CollectionUtils.parseMultiValueStringToList(optionValue, true);
	}

	@Override
	protected List<String> convertFromList(List<String> value) {
		return value;
	}

	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = retrieveValue(codeScopeName);
		// A missing value stays null instead of becoming the text "null".
		if (value == null) {
			return null;
		}
		// Takes the List toString form, for example "[a, b]", and strips the brackets to give "a,
		// b".
		return StringUtils.stripPrefix(StringUtils.stripSuffix(String.valueOf(value), "]"), "[");
	}
}
