/*
 * Describes a plain text option whose value is stored exactly as given.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.lang.reflect.Field;

/** A string value in the project configuration. */
public class StringOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	public StringOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/**
	 * The multilineText flag is handed to the base class unchanged.
	 */
	public StringOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	@JsonCreator
	public StringOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	/**
	 * No trimming or checking happens here.
	 */
	@Override
	protected Object parseValue(String optionValue) {
		return optionValue;
	}

}
