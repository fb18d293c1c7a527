package com.melnevo.core.log.js;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.stream.Stream;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** A short event log entry for an error that occurred in JavaScript. */
@IndexValueClass
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	private static final String ERROR_MESSAGE_PROPERTY_NAME = "errorMessage";
	private static final String URL_PROPERTY_NAME = "url";
	private static final String USER_PROPERTY_NAME = "user";
	private static final String STACKTRACE_PROPERTY_NAME = "stacktrace";
	private static final String BROWSER_PROPERTY_NAME = "browser";

	/** The first line of the stack trace. */
	@JsonProperty(ERROR_MESSAGE_PROPERTY_NAME)
	private final String errorMessage;

	/** The URL from which the JavaScript was called. */
	@JsonProperty(URL_PROPERTY_NAME)
	private final String url;

	/** The user who called the JS code. */
	@JsonProperty(USER_PROPERTY_NAME)
	private final String user;

	/** The stack trace */
	@JsonProperty(STACKTRACE_PROPERTY_NAME)
	private final String stacktrace;

	/** The browser used. */
	@JsonProperty(BROWSER_PROPERTY_NAME)
	private final String browser;

	private static final long serialVersionUID = 1L;

	/** Creates a new instance. */
	public ShortJavaScriptErrorLog(LogEntryIdentifier logEntryIdentifier, InternalProjectId projectId,
								   String errorMessage, String url, String user, String browser) {

		// Every JavaScript error entry counts as exactly one error in the base statistics.
		super(logEntryIdentifier, 0, 0, 1, 0, projectId);

		// only the first line is kept as error message
		this.errorMessage = errorMessage.split("\n")[0];
		// The full input is kept as the stack trace, so "TypeError: x\n at f" gives errorMessage
		// "TypeError: x" with the whole text as stacktrace. A message with no newline yields the
		// same value in both.
		this.stacktrace = errorMessage;
		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/**
	 * Creates a new instance of {@link ShortJavaScriptErrorLog}.
	 *
	 * @param id             The entry's identifier.
	 * @param projectId      The public ID of the project for which the job was executed.
	 * @param errorMessage   The error message.
	 * @param stacktrace     The stack trace of the error.
	 * @param url            The URL from which the JavaScript was called.
	 * @param user           The user who called the JS code.
	 * @param browser        The browser used.
	 */
	@JsonCreator
	@VisibleForTesting
	protected ShortJavaScriptErrorLog(@JsonProperty("id") LogEntryIdentifier id,
									  @JsonProperty("projectName") PublicProjectId projectId,
									  @JsonProperty("errorMessage") String errorMessage,
									  @JsonProperty("stacktrace") String stacktrace,
									  @JsonProperty("url") String url,
									  @JsonProperty("user") String user,
									  @JsonProperty("browser") String browser) {
		// Uses the same single error count as the other constructor, so deserialized entries
		// report the same statistics.
		super(id, 0, 0, 1, 0, projectId);
		this.errorMessage = errorMessage;
		this.stacktrace = stacktrace;
		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/** Creates a copy of the given {@link ShortJavaScriptErrorLog} with a new projectId. */
	public ShortJavaScriptErrorLog(ShortJavaScriptErrorLog log, InternalProjectId newProject) {
		// The error message already holds only the first line, so the copy's stack trace is
		// reduced to that line as well.
		this(log.getId(), newProject, log.getErrorMessage(), log.getUrl(), log.getUser(), log.getBrowser());
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getBrowser() {
		return browser;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// Filtering matches on the stack trace too, so text that appears only below the first line
		// still finds the entry.
		return Stream.concat(super.getFilterCriteria(), Stream.of(errorMessage, url, user, stacktrace, browser));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		builder.append("Project Name: ").append(getProjectId()).append("\n ");
		builder.append("User: ").append(user).append("\n ");
		builder.append("URL: ").append(url).append("\n ");
		builder.append("Stacktrace: \n").append(stacktrace).append("\n");
		builder.append("User Agent: \n").append(browser);
	}

	/** {@inheritDoc} */
	@Override
	protected void appendErrorStatistics(StringBuilder builder) {
		// no error statistics for JavaScript errors
	}
}
