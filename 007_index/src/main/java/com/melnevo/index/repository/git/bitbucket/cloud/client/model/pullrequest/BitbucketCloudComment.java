/*
 * Holds a comment body's raw text, mapped to and from the JSON raw property.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketCloudComment(@JsonProperty("raw") String raw) {

	@JsonProperty("raw")
	public String raw() {
		return raw;
	}
}
