package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/**
 * A simple string option for a field of type {@link String} that is entered in a text field using a textual delimited
 * representation.
 */
public class StringOptionDescriptor extends ConfigOptionDescriptorBase {
	private static final long serialVersionUID = 1L;

	/** Creates a new simple text property used for config options on {@link IConfiguration} classes. */
	public StringOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/**
	 * Constructor with an explicit behaviour.
	 */
	public StringOptionDescriptor(String name, String description, boolean multilineText, IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** Dummy constructor used by Jackson for deserialization. */
	@JsonCreator
	public StringOptionDescriptor(@JsonProperty("name") String name, @JsonProperty("description") String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) {
		// The text is stored exactly as entered, without trimming, so surrounding whitespace is
		// kept.
		return optionValue;
	}
}
