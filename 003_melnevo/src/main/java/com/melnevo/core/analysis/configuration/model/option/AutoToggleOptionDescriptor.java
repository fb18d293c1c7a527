/*
 * Config option descriptor for AutoToggleOption fields. parseValue maps the raw string to the
 * shared ENABLED, DISABLED or AUTOMATIC instance through fromName, which uses Enum.valueOf and so
 * is case-sensitive and throws IllegalArgumentException for any other name.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/** description of a singular config option with an auto-toggle hint */
public class AutoToggleOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	public AutoToggleOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@JsonCreator
	public AutoToggleOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) {
		return AutoToggleOption.fromName(optionValue);
	}

}
