/*
 * Holds one client-side error report bound from a JSON request body. Each JSON key is defined once
 * as a constant, and both the field annotations and the creator parameters use that constant, so
 * the two bindings always agree. The getters for message and URL replace null with an empty
 * string. The project stays nullable and the user agent is returned exactly as received.
 */
package com.melnevo.service.help;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * The details of a JavaScript error at the given URL in the context of the given
 * project that occurred with the given user agent.
 */
public class JavaScriptError implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ERROR_MESSAGE_PROPERTY = "errorMessage";

	private static final String URL_PROPERTY = "url";

	private static final String USER_AGENT_PROPERTY = "userAgent";

	private static final String PROJECT_PROPERTY = "project";

	@JsonProperty(ERROR_MESSAGE_PROPERTY)
	private String errorMessage;

	@JsonProperty(URL_PROPERTY)
	private String url;

	/**
	 * A null project means the report is not tied to any project; the report service then writes
	 * it to the global log.
	 */
	@JsonProperty(PROJECT_PROPERTY)
	private @Nullable PublicProjectId project;

	@JsonProperty(USER_AGENT_PROPERTY)
	private String userAgent;

	@JsonCreator
	public JavaScriptError(@JsonProperty(ERROR_MESSAGE_PROPERTY) String errorMessage,
			@JsonProperty(URL_PROPERTY) String url,
			@JsonProperty(PROJECT_PROPERTY) @Nullable PublicProjectId project,
			@JsonProperty(USER_AGENT_PROPERTY) String userAgent) {
		// Values are stored as given, nulls included; null handling happens only in the getters.
		this.errorMessage = errorMessage;
		this.url = url;
		this.project = project;
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getErrorMessage() {
		// An absent or JSON-null message comes back as "", never null, so it can be passed
		// straight into log entries.
		if (errorMessage == null) {
			return "";
		}
		return errorMessage;
	}

	public String getUrl() {
		// Same rule as the message: a missing URL is returned as an empty string.
		if (url == null) {
			return "";
		}
		return url;
	}

	public @Nullable PublicProjectId getProject() {
		return project;
	}
}
