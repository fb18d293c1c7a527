/*
 * Jackson-bound webhook settings: the url and content_type values, nested under config in
 * GiteaWebhook.
 */
package com.melnevo.index.repository.git.gitea.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record GiteaWebhookConfig(@JsonProperty("url") String url, @JsonProperty("content_type") String contentType) {
	@JsonCreator
	public GiteaWebhookConfig {
	}
}
