/*
 * Descriptor that keeps an option's value as raw JSON text. setValue validates the input, then
 * parseValue hands it back unchanged to be stored.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/**
 * An ConfigOptionDescriptor, which stores an object as json.
 */
public class JsonOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JsonOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor. */
	public JsonOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		// Passes multilineText as true, so GUI clients show the JSON in a multi-line field.
		super(name, description, true, behaviour);
	}

	/** Deserialization constructor. */
	@JsonCreator
	public JsonOptionDescriptor(@JsonProperty("name") String name, @JsonProperty("description") String description) {
		// The base deserialization constructor leaves behaviour, type and collection type null and
		// multilineText false.
		super(name, description);
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) {
		// The text is returned as given, and no JSON syntax check happens here.
		return optionValue;
	}

}
