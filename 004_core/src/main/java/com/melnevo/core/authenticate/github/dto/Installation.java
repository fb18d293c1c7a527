/*
 * Maps a JSON installation record with its id, target type, app id and owning account;
 * getAccountName reads the nested account's login, so that account must be present.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Installation {

	@JsonProperty("id")
	private long id;

	@JsonProperty("account")
	private Account account;

	@JsonProperty("target_type")
	private String targetType;

	@JsonProperty("app_id")
	private long appId;

	public long getId() {
		return id;
	}

	public String getAccountName() {
		return account.login;
	}

	public String getTargetType() {
		return targetType;
	}

	public long getAppId() {
		return appId;
	}
}
