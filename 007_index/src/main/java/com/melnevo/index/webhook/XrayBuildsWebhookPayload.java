package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.util.List;

/** Data representing the updated builds for a post request. */
public record XrayBuildsWebhookPayload(@JsonProperty("projectId") String projectId,
									   @JsonProperty("updatedBuilds") List<NameWithVersion> updatedBuilds) {
}
