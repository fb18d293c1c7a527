/*
 * Pair-list option descriptor whose pairs carry a Boolean as their second part. That part is
 * parsed through BooleanOptionDescriptor.parseBoolean, so anything other than true or false, in
 * any case, fails with the option's name in the message.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.reflect.Field;

/** Descriptor for a list of boolean-value pairs. */
public class BooleanValuePairListOptionDescriptor extends PairListOptionDescriptorBase<Boolean> {

	private static final long serialVersionUID = 1L;

	public BooleanValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, Boolean.class);
	}

	@JsonCreator
	public BooleanValuePairListOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	@Override
	protected Boolean parseSecond(String pairSecondPart) throws ProjectConfigurationException {
		return BooleanOptionDescriptor.parseBoolean(pairSecondPart, getName());
	}

}
