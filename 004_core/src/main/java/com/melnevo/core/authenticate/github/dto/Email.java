/*
 * Maps one e-mail entry of a JSON response: the address and its verified, visibility and primary
 * flags, of which only two are readable.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Email {

	@JsonProperty("email")
	private String email;

	@JsonProperty("verified")
	private boolean verified;

	@JsonProperty("visibility")
	private boolean visibility;

	@JsonProperty("primary")
	private boolean primary;

	public String getEmail() {
		return email;
	}

	public boolean isVerified() {
		return verified;
	}
}
