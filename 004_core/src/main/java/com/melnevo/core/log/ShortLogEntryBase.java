package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.log.js.ShortJavaScriptErrorLog;
import com.melnevo.core.log.profiler.ShortProfilerLog;
import com.melnevo.core.log.service.ShortCriticalEventServiceLog;
import com.melnevo.core.log.service.ShortServiceLog;
import com.melnevo.core.log.worker.ShortCriticalEventWorkerLog;
import com.melnevo.core.log.worker.ShortWorkerLog;

import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a short log entry. A short log contains basic, parseable information on the corresponding log
 * including the log level and timestamp.
 * <p>
 * The log may have an associated {@link DetailedLogEntryBase} with the same timestamp.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ShortWorkerLog.class)
@JsonSubTypes({
		// The "type" property picks the subclass. Entries without it deserialize as
		// ShortWorkerLog, and renaming a type name breaks reading stored entries that still use
		// the old name.
		@JsonSubTypes.Type(value = ShortCriticalEventWorkerLog.class, name = "CriticalEventShortWorkerLog"),
		@JsonSubTypes.Type(value = ShortCriticalEventServiceLog.class, name = "ShortCriticalEventLog"),
		@JsonSubTypes.Type(value = ShortJavaScriptErrorLog.class, name = "ShortJavaScriptErrorLog"),
		@JsonSubTypes.Type(value = ShortServiceLog.class, name = "ShortServiceLog"),
		@JsonSubTypes.Type(value = ShortProfilerLog.class, name = "ShortProfilerLog"),
		@JsonSubTypes.Type(value = ShortWorkerLog.class, name = "ShortWorkerLog")
})
@IndexValueClass
public abstract class ShortLogEntryBase extends LogEntryBase {

	private static final long serialVersionUID = 1L;

	protected static final String DEBUG_COUNT_PROPERTY_NAME = "debugCount";
	protected static final String FATAL_ERROR_COUNT_PROPERTY_NAME = "fatalCount";
	protected static final String ERROR_COUNT_PROPERTY_NAME = "errorCount";
	protected static final String WARNING_COUNT_PROPERTY_NAME = "warningCount";
	protected static final String PROJECT_NAME_PROPERTY_NAME = "projectName";
	/**
	 * Pattern for commit descriptors (i.e. branch@timestamp). The branch name must not contain any whitespace.
	 */
	private static final Pattern COMMIT_DESCRIPTOR_PATTERN = Pattern.compile("([^\\s]+)@(\\d+)");

	/**
	 * Number of debug messages in the logs.
	 */
	@JsonProperty(DEBUG_COUNT_PROPERTY_NAME)
	private final int debugCount;
	/**
	 * Number of fatal error messages in the logs.
	 */
	@JsonProperty(FATAL_ERROR_COUNT_PROPERTY_NAME)
	private final int fatalCount;
	/**
	 * Number of error messages in the logs.
	 */
	@JsonProperty(ERROR_COUNT_PROPERTY_NAME)
	private final int errorCount;
	/**
	 * Number of warning messages in the logs.
	 */
	@JsonProperty(WARNING_COUNT_PROPERTY_NAME)
	private final int warningCount;

	/**
	 * The project name for which the log occurred.
	 */
	@JsonProperty(PROJECT_NAME_PROPERTY_NAME)
	private @Nullable IProjectId projectId;

	protected ShortLogEntryBase(LogEntryIdentifier id, int debugCount, int fatalCount, int errorCount, int warningCount,
								@Nullable IProjectId projectId) {
		super(id);
		this.debugCount = debugCount;
		this.fatalCount = fatalCount;
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.projectId = projectId;
	}

	public int getFatalCount() {
		return fatalCount;
	}

	public int getDebugCount() {
		return debugCount;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public int getWarningCount() {
		return warningCount;
	}

	public @Nullable IProjectId getProjectId() {
		return projectId;
	}

	public void setProjectId(@Nullable PublicProjectId projectId) {
		this.projectId = projectId;
	}

	/**
	 * Checks whether the given pattern is found in any of the filterable fields of the log.
	 *
	 * @param pattern The query to apply
	 * @return {@code true} if the log entry matches the query
	 */
	public final boolean matches(Pattern pattern) {
		// Null criteria are skipped. Matching is a partial find, so a pattern may hit any
		// substring of a field.
		return getFilterCriteria()
				.filter(Objects::nonNull)
				.map(pattern::matcher).anyMatch(Matcher::find);
	}

	/** Returns String-representations of all filterable properties. */
	protected Stream<String> getFilterCriteria() {
		long timestamp = getTimestamp();
		// Both the raw millisecond value and the Date text are offered, so a search can match
		// either form.
		return Stream.of(Long.toString(timestamp), new Date(timestamp).toString());
	}

	/**
	 * Returns formatted log entry.
	 */
	public String getFormattedLogEntry() {
		StringBuilder logEntry = new StringBuilder();
		appendFields(logEntry);
		appendErrorStatistics(logEntry);
		return logEntry.toString();
	}

	protected void appendFields(StringBuilder builder) {
		builder.append(getTimestampFormatted()).append(" ");
		builder.append("(timestamp: ").append(getTimestamp()).append(") ");
		// A null project ID is written as the text "null".
		builder.append(projectId).append(" ");
	}

	/** Appends the statistics with number of errors, warnings, etc. */
	protected void appendErrorStatistics(StringBuilder builder) {
		builder.append(errorCount).append(" errors ");
		builder.append(warningCount).append(" warnings ");
	}

	/**
	 * Converts all descriptor-formatted strings within the given text to dates.
	 */
	protected static String formatTimestampsAsDates(String text) {
		Matcher commitDescriptorMatcher = ShortLogEntryBase.COMMIT_DESCRIPTOR_PATTERN.matcher(text);
		// Each distinct timestamp is replaced once. Every occurrence of "@timestamp" is expanded,
		// including any that are not part of a full descriptor match.
		Set<Long> timestamps = commitDescriptorMatcher.results().map(match -> Long.parseLong(match.group(2)))
				.collect(Collectors.toSet());
		for (long timestamp : timestamps) {
			String date = DateTimeUtils.getUiFormattedDateString(timestamp);
			text = text.replace("@" + timestamp, "@" + timestamp + " (" + date + ")");
		}
		return text;
	}
}
