/*
 * Descriptor for boolean config options. Parsing accepts only the words true and false, ignoring
 * case, and rejects everything else with a ProjectConfigurationException. The static parser is
 * shared with the boolean pair-list descriptor.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.reflect.Field;

/** description of a singular Java boolean config option */
public class BooleanOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	public BooleanOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	public BooleanOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	@JsonCreator
	public BooleanOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parseBoolean(optionValue, getName());
	}

	/** Parses boolean value and throws exception with nameForErrorReporting in message if parsing fails. */
	public static boolean parseBoolean(String string, String nameForErrorReporting) throws ProjectConfigurationException {
		// Calling equalsIgnoreCase on the literal means a null input falls through to the
		// exception instead of throwing NullPointerException. "TRUE" gives true, while "1", "yes"
		// or "" are rejected with a message naming the option.
		if ("true".equalsIgnoreCase(string)) {
			return true;
		} else if ("false".equalsIgnoreCase(string)) {
			return false;
		}
		throw new ProjectConfigurationException("Invalid value for boolean " + nameForErrorReporting + ": " + string);
	}

}
