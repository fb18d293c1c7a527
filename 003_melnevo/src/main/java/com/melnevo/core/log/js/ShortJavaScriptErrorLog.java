/*
 * Condensed JavaScript error log entry that always counts as exactly one error. It keeps the
 * reporting URL, the user, the browser string and the error text. The constructor splits the text
 * into a one-line message and a full stack trace. The overrides then supply filter strings and
 * rendered field text to the base. A copy constructor rebuilds an entry for another project from
 * the getters.
 */
package com.melnevo.core.log.js;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.stream.Stream;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stripped down version of {@link DetailedJavaScriptErrorLog}
 */
@IndexValueClass
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	@JsonProperty
	private final String errorMessage;

	@JsonProperty
	private final String url;

	@JsonProperty
	private final String user;

	@JsonProperty
	private final String stacktrace;

	@JsonProperty
	private final String browser;

	private static final long serialVersionUID = 1L;

	public ShortJavaScriptErrorLog(LogEntryIdentifier logEntryIdentifier, InternalProjectId projectId,
			String errorMessage, String url, String user, String browser) {
		super(logEntryIdentifier, LogCount.ofError(1), projectId);

		// Only the first line of the raw text becomes the message, so "TypeError: x\n at f
		// (a.js:3)" gives "TypeError: x". The errorMessage argument must be non-null, since split
		// is called on it.
		this.errorMessage = errorMessage.split("\n")[0];
		// The full, unsplit text is kept as the stack trace, so it also repeats the first line.
		this.stacktrace = errorMessage;

		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/**
	 * Copies id, URL, user and browser and moves the entry to newProject. The main constructor
	 * sets the error count to one again.
	 */
	public ShortJavaScriptErrorLog(ShortJavaScriptErrorLog log, InternalProjectId newProject) {
		this(log.getId(), newProject, log.getErrorMessage(), log.getUrl(), log.getUser(), log.getBrowser());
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
		// Adds all five text fields to the base criteria, including both the first-line message
		// and the full stack trace.
		return Stream.concat(super.getFilterCriteria(), Stream.of(errorMessage, url, user, stacktrace, browser));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		builder.append("Project Name: ")
				.append(getProjectId())
				.append("\n ");
		builder.append("User: ")
				.append(user)
				.append("\n ");
		builder.append("URL: ")
				.append(url)
				.append("\n ");

		// The stack trace and the user agent each start after their own header line, unlike the
		// single-line fields above.
		builder.append("Stacktrace: \n")
				.append(stacktrace)
				.append("\n");

		builder.append("User Agent: \n")
				.append(browser);
	}

	/**
	 * The empty body means this class appends nothing to the builder at this step.
	 */
	@Override
	protected void appendErrorStatistics(StringBuilder builder) {
		// Message shown special
	}

}
