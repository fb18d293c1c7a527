/*
 * Jackson-bound webhook description: active flag, subscribed event names, hook type, branch filter
 * and a nested config holding the URL and content type.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaWebhook(@JsonProperty("active") boolean active, @JsonProperty("events") String[] events,
						   @JsonProperty("type") String type, @JsonProperty("branch_filter") String branchFilter,
						   @JsonProperty("config") GiteaWebhookConfig config) {
	@JsonCreator
	public GiteaWebhook {
	}
}
