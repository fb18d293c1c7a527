package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;

import java.lang.reflect.Field;
import java.util.function.Function;

/**
 * A numeric option for a field of any {@link Number} type that can provide a parser that turns strings into the type of the field.
 */
public class NumberOptionDescriptor<T extends Number> extends ConfigOptionDescriptorBase {
	private static final long serialVersionUID = 1L;

	/** Converts strings to the numeric type of the option. Not serialized by Jackson. */
	@JsonIgnore
	private final Function<String, T> mapper;

	/**
	 * Creates a new numeric option based on the given field. The <code>mapper</code> is used to convert strings to the numeric type of the given <code>field</code>.
	 */
	public NumberOptionDescriptor(ConfigExposed annotation, Field field, Function<String, T> mapper) {
		super(annotation, field);
		this.mapper = mapper;
	}

	/**
	 * Constructor with an explicit behaviour.
	 */
	public NumberOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour,
								  Function<String, T> mapper) {
		super(name, description, false, behaviour);
		this.mapper = mapper;
	}

	/**
	 * Constructor used by Jackson for deserialization. No mapper is set.
	 */
	@JsonCreator
	public NumberOptionDescriptor(@JsonProperty("name") String name, @JsonProperty("description") String description) {
		super(name, description);
		this.mapper = null;
	}

	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		validateValue(optionValue);
		// An empty or null value never reaches the mapper; it only writes back what is already
		// held for this code scope.
		if (optionValue == null || optionValue.isEmpty()) {
			// an empty value stores the currently held value again
			storeValue(retrieveValue(codeScopeName), codeScopeName);
		} else {
			storeValue(parseValue(optionValue), codeScopeName);
		}
	}

	@Override
	protected T parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// A descriptor made by the Jackson constructor has no mapper, so parsing through it
			// fails with a NullPointerException rather than a configuration error.
			return mapper.apply(optionValue);
		} catch (NumberFormatException exception) {
			throw new ProjectConfigurationException("Invalid number for option " + getName() + ": " + optionValue,
					exception);
		}
	}
}
