/*
 * Describes an option whose text value is wrapped in a GitHubRepositoryConnectorUrl when parsed.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.lang.reflect.Field;

/** GitHub repository connection in the project configuration. */
public class GitHubRepositoryConnectorOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	public GitHubRepositoryConnectorOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@JsonCreator
	public GitHubRepositoryConnectorOptionDescriptor(@JsonProperty String name, @JsonProperty String description) {
		super(name, description);
	}

	/**
	 * The raw text goes unchanged to the GitHubRepositoryConnectorUrl constructor, so any checks
	 * happen there.
	 */
	@Override
	protected Object parseValue(String optionValue) {
		return new GitHubRepositoryConnectorUrl(optionValue);
	}

}
