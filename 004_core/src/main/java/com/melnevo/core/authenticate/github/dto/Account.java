package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson DTO for an account object; only its login is read, by Installation and
 * InstallationRepository.
 */
public class Account {

	@JsonProperty("login")
	protected String login;

	/** Returns the login (user or organization name) of the account. */
	public String getLogin() {
		return login;
	}
}
