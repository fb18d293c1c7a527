/*
 * Describes an option holding a list of strings, split from text by CollectionUtils and shown
 * again as comma-separated text. The parsed list is handed to the collection base class as is.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.Serial;
import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** A list of strings in the project configuration. */
public class StringListOptionDescriptor extends CollectionOptionDescriptorBase<List<String>> {

	@Serial
	private static final long serialVersionUID = 1L;

	public StringListOptionDescriptor(ConfigExposed annotation, Field field) {
		// The element type name passed to the base class is String.
		super(annotation, field, String.class.getSimpleName());
	}

	public StringListOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour, String.class.getSimpleName());
	}

	@JsonCreator
	public StringListOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return CollectionUtils.parseMultiValueStringToList(optionValue, true);
	}

	/**
	 * The list is returned as is, without a copy.
	 */
	@Override
	protected List<String> convertFromList(List<String> value) {
		return value;
	}

	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = this.retrieveValue(codeScopeName);
		// Returns null, not empty text, when no value is stored.
		if (value == null) {
			return null;
		}
		// A standard Java list prints as "[a, b]", so stripping the closing and then the opening
		// bracket leaves "a, b".
		return StringUtils.stripPrefix(StringUtils.stripSuffix(String.valueOf(value), "]"), "[");
	}

}
