package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.index.repository.status.ProjectConnectorStatus;

import org.jspecify.annotations.Nullable;

/**
 * Connector status info for the project status page.
 * <p>
 * Embeds the base {@link ProjectConnectorStatus} fields via {@link JsonUnwrapped}
 * at runtime (so the JSON response stays flat), and adds
 * {@code isRepositoryConnector} and {@code isGitBased} flags reflecting the actual
 * connector configuration.
 */
public record ProjectConnectorStatusInfo(@JsonUnwrapped ProjectConnectorStatus status,
										 @JsonProperty("isRepositoryConnector") boolean isRepositoryConnector,
										 @JsonProperty("isGitBased") boolean isGitBased,
										 @JsonProperty("statusSource") @Nullable EStatusSource statusSource) {
}
