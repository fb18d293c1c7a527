/*
 * Base for named rule categories such as quality indicators and analysis groups, storing a name
 * and a list of option descriptors under the name and options JSON keys.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base class for named rule categories with options.
 */
abstract class RulesCategoryBase {

	protected static final String NAME_PROPERTY = "name";
	protected static final String OPTIONS_PROPERTY = "options";

	@JsonProperty(NAME_PROPERTY)
	@NonNull String name;

	@JsonProperty(OPTIONS_PROPERTY)
	@NonNull List<ConfigOptionDescriptorBase> options;

	@JsonCreator
	protected RulesCategoryBase(
			@JsonProperty(NAME_PROPERTY) @NonNull String name,
			@JsonProperty(OPTIONS_PROPERTY) @NonNull List<ConfigOptionDescriptorBase> options) {
		this.name = name;
		this.options = options;
	}

	@NonNull String getName() {
		return name;
	}

}
