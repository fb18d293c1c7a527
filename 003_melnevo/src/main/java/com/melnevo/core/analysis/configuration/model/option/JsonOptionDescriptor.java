/*
 * Describes an option that holds Json text and keeps it as an unparsed string.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.lang.reflect.Field;

/**
 * A JsonOption in the project configuration.
 */
public class JsonOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	public JsonOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/**
	 * Passes true for the boolean that StringOptionDescriptor's matching constructor names
	 * multilineText.
	 */
	public JsonOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, true, behaviour);
	}

	@JsonCreator
	public JsonOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) {
		// No need for parsing, it's just passed as a String
		return optionValue;
	}
}
