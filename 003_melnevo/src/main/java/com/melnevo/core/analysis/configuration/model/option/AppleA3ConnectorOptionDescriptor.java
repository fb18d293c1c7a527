/*
 * Config option descriptor whose parseValue wraps the raw option string in an AppleA3Option. It is
 * built either from a field and its ConfigExposed annotation or, through the JSON creator, from a
 * name and description.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/** description of an Apple A3 connector option. */
public class AppleA3ConnectorOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	public AppleA3ConnectorOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@JsonCreator
	public AppleA3ConnectorOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) {
		return new AppleA3Option(optionValue);
	}
}
