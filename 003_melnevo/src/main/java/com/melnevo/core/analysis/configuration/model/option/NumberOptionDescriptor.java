/*
 * Describes a single numeric option parsed by a supplied mapper. When the user gives no text, it
 * stores the default value instead of parsing.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.Serial;
import java.lang.reflect.Field;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CodeScopeName;

/** A numerical value in the project configuration. */
public class NumberOptionDescriptor<T extends Number> extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized. It is set by the two non-Json constructors and is null otherwise.
	 */
	@JsonIgnore
	private final Function<String, T> mapper;

	public NumberOptionDescriptor(ConfigExposed annotation, Field field, Function<String, T> mapper) {
		super(annotation, field);
		this.mapper = mapper;
	}

	public NumberOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour,
			Function<String, T> mapper) {
		super(name, description, false, behaviour);
		this.mapper = mapper;
	}

	@JsonCreator
	public NumberOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
		this.mapper = null;
	}

	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Validation runs first, on the raw text, even when that text is null or empty.
		validateValue(optionValue);

		// if no user value present, then use fallback
		if (optionValue == null || optionValue.isEmpty()) {
			// Empty input skips the mapper entirely, so the default never goes through parseValue.
			storeValue(retrieveDefaultValue(), codeScopeName);
		} else {
			storeValue(parseValue(optionValue), codeScopeName);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T parseValue(String optionValue) throws ProjectConfigurationException {
		// For example, with a mapper such as Integer::valueOf, "12x" throws a
		// NumberFormatException, which is reported here with the option name and the raw text.
		try {
			return mapper.apply(optionValue);
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid number for option " + getName() + ": " + optionValue, e);
		}
	}

}
