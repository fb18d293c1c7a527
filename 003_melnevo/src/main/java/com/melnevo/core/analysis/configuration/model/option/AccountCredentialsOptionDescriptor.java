/*
 * Config option descriptor whose parseValue wraps the raw option string in an AccountCredentials.
 * One constructor builds it from a field's ConfigExposed annotation; the JSON creator builds it
 * from a name and description.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/** describes an account credentials config option */
public class AccountCredentialsOptionDescriptor extends ConfigOptionDescriptorBase {

	public AccountCredentialsOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@JsonCreator
	public AccountCredentialsOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) {
		return new AccountCredentials(optionValue);
	}

}
