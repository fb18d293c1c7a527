/*
 * Immutable record for one git ref found in a project, carrying its full ref name, display name,
 * project name and public id, and repository identifier; the fixed JSON property names and the
 * @JsonCreator constructor let Jackson serialize it and read it back as a request body.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.PublicProjectId;

public record GitTag(
		@JsonProperty(REF_NAME_PROPERTY_NAME) String refName,
		@JsonProperty(DISPLAY_NAME_PROPERTY_NAME) String displayName,
		@JsonProperty(PROJECT_NAME_PROPERTY_NAME) String projectName,
		@JsonProperty(PROJECT_ID_PROPERTY_NAME) PublicProjectId projectId,
		@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY_NAME) String repositoryIdentifier
) {

	private static final String REF_NAME_PROPERTY_NAME = "refName";
	private static final String DISPLAY_NAME_PROPERTY_NAME = "displayName";
	private static final String PROJECT_NAME_PROPERTY_NAME = "projectName";
	private static final String PROJECT_ID_PROPERTY_NAME = "projectId";
	private static final String REPOSITORY_IDENTIFIER_PROPERTY_NAME = "repositoryIdentifier";

	@JsonCreator
	public GitTag {
	}

}
