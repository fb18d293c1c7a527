/*
 * Holds a Gerrit account as read from JSON: Jackson builds it through the annotated constructor,
 * mapping "_account_id" and "username" into two immutable fields that the getters return
 * unchanged, e.g. inside a LabelInfo.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AccountInfo {
	private static final String ACCOUNT_ID_PROPERTY = "_account_id";
	private static final String USERNAME_PROPERTY = "username";

	@JsonProperty(ACCOUNT_ID_PROPERTY)
	private final int accountId;

	@JsonProperty(USERNAME_PROPERTY)
	private final String username;

	@JsonCreator
	public AccountInfo(
			@JsonProperty(ACCOUNT_ID_PROPERTY) int accountId,
			@JsonProperty(USERNAME_PROPERTY) String username) {
		this.accountId = accountId;
		this.username = username;
	}

	public int getAccountId() { return accountId; }
	public String getUsername() { return username; }
}
