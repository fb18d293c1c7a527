package com.melnevo.index.admin.instance_import;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServerDetails;

import java.io.Serial;
import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Connection data for another Melnevo instance; the JSON names are fixed by the constants below.
 */
@IndexValueClass
public class InstanceCredentials implements Serializable {

	private static final String MELNEVO_URL_PROPERTY = "melnevoUrl";
	private static final String USERNAME_PROPERTY = "username";
	private static final String API_TOKEN_PROPERTY = "apiToken";

	@Serial
	private static final long serialVersionUID = 1;

	@JsonProperty(MELNEVO_URL_PROPERTY)
	private final String melnevoUrl;

	/**
	 * Username and token may be null, e.g. in the redacted form.
	 */
	@JsonProperty(USERNAME_PROPERTY)
	private final @Nullable String username;

	@JsonProperty(API_TOKEN_PROPERTY)
	private final @Nullable String apiToken;

	@JsonCreator
	public InstanceCredentials(@JsonProperty(MELNEVO_URL_PROPERTY) String melnevoUrl,
			@JsonProperty(USERNAME_PROPERTY) @Nullable String username,
			@JsonProperty(API_TOKEN_PROPERTY) @Nullable String apiToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.apiToken = apiToken;
	}

	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	public @Nullable String getUsername() {
		return username;
	}

	public @Nullable String getApiToken() {
		return apiToken;
	}

	public ServerDetails toServerDetails() {
		return new ServerDetails(melnevoUrl, username, apiToken);
	}

	/**
	 * To prevent credentials to appear in the logs, you can convert them to a version without username and apiToken.
	 */
	public RedactedInstanceCredentials asRedacted() {
		return new RedactedInstanceCredentials(this);
	}

	/**
	 * Credentials where the username and apiToken are set to {@code null}.
	 */
	@IndexValueClass
	public static class RedactedInstanceCredentials extends InstanceCredentials {

		@Serial
		private static final long serialVersionUID = 1;

		/**
		 * Keeps only the URL; username and token are always null, so this form can be logged or
		 * stored.
		 */
		private RedactedInstanceCredentials(InstanceCredentials credentials) {
			super(credentials.melnevoUrl, null, null);
		}
	}
}
