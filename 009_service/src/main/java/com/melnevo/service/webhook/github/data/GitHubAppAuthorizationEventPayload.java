/*
 * Binds a GitHub app authorization event to its action and sending user; the handler deletes that
 * user's OAuth token when the action is revoked.
 */
package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubUser;

public record GitHubAppAuthorizationEventPayload(@JsonProperty("action") String action,
												 @JsonProperty("sender") GitHubUser sender) {

	@JsonProperty("action")
	@Override
	public String action() {
		return action;
	}

	@JsonProperty("sender")
	@Override
	public GitHubUser sender() {
		return sender;
	}
}
