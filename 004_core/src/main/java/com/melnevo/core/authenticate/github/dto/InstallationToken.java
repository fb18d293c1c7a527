/*
 * Maps a JSON token response: the token string and the instant from expires_at at which it stops
 * being valid.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class InstallationToken {

	@JsonProperty("token")
	private String token;

	@JsonProperty("expires_at")
	private Instant expiresAt;

	public String getToken() {
		return token;
	}

	public Instant getExpiresAt() {
		return expiresAt;
	}
}
