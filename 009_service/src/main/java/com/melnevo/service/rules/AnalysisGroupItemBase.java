/*
 * Shared base for entries inside an analysis group, extended by Rule and Metric, holding a
 * readable name, a description and an optional list of option descriptors. The two text fields are
 * fixed at construction, while options starts as null and is only created when addOption first
 * runs, so an item that never gets an option has a null options field.
 */
package com.melnevo.service.rules;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The base class for an item in an analysis group.
 */
abstract class AnalysisGroupItemBase {

	protected static final String READABLE_NAME_PROPERTY = "readableName";
	protected static final String DESCRIPTION_PROPERTY = "description";
	private static final String OPTIONS_PROPERTY = "options";

	@JsonProperty(READABLE_NAME_PROPERTY)
	private final String readableName;

	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	@JsonProperty(OPTIONS_PROPERTY)
	private @Nullable List<ConfigOptionDescriptorBase> options;

	@JsonCreator
	protected AnalysisGroupItemBase(@JsonProperty(READABLE_NAME_PROPERTY) String readableName, @JsonProperty(DESCRIPTION_PROPERTY) String description) {
		this.readableName = readableName;
		this.description = description;
	}

	/**
	 * Creates the list lazily on the first call; later calls append to it, and duplicates are
	 * kept.
	 */
	void addOption(ConfigOptionDescriptorBase option) {
		if (options == null) {
			options = new ArrayList<>();
		}
		options.add(option);
	}

	String getReadableName() {
		return readableName;
	}

	String getDescription() {
		return description;
	}
}
