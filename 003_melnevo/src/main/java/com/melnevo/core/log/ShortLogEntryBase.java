package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.log.ai.ShortAiLog;
import com.melnevo.core.log.interaction.ShortInteractionLog;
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

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Base class for short log entries. Every short log entry consists of an id, the project it belongs to and the log
 * counts.
 */
@JsonSubTypes({
		// The type name strings are part of the stored form; renaming one breaks deserialization
		// of entries already written under it.
		@Type(value = ShortCriticalEventWorkerLog.class, name = "CriticalEventShortWorkerLog"),
		@Type(value = ShortCriticalEventServiceLog.class, name = "ShortCriticalEventLog"),
		@Type(value = ShortJavaScriptErrorLog.class, name = "ShortJavaScriptErrorLog"),
		@Type(value = ShortServiceLog.class, name = "ShortServiceLog"),
		@Type(value = ShortAiLog.class, name = "ShortAiLog"),
		@Type(value = ShortInteractionLog.class, name = "ShortInteractionLog"),
		@Type(value = ShortProfilerLog.class, name = "ShortProfilerLog"),
		@Type(value = ShortWorkerLog.class, name = "ShortWorkerLog"),
})
@IndexValueClass
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ShortWorkerLog.class)
public abstract class ShortLogEntryBase extends LogEntryBase {

	private static final long serialVersionUID = 1L;

	protected static final String PROJECT_NAME_PROPERTY_NAME = "projectName";
	protected static final String LOG_COUNT_PROPERTY_NAME = "logCount";

	// Group 1 is the name with no whitespace, group 2 the decimal millisecond timestamp, as in
	// "main@1700000000000".
	private static final Pattern COMMIT_DESCRIPTOR_PATTERN = Pattern.compile("(\\S+)@(\\d+)");

	/** The project this log entry refers to. */
	@JsonProperty(PROJECT_NAME_PROPERTY_NAME)
	private @Nullable IProjectId projectId;

	/** The logCount of this log */
	@JsonProperty
	private final LogCount logCount;

	/**
	 * Create a new instance for the given project ID.
	 */
	protected ShortLogEntryBase(LogEntryIdentifier id, LogCount logCount, @Nullable IProjectId projectId) {
		super(id);
		this.logCount = logCount;
		this.projectId = projectId;
	}

	/**
	 * Returns the id of the project or null if no project is affected by this log.
	 */
	public @Nullable IProjectId getProjectId() {
		return projectId;
	}

	public void setProjectId(@Nullable PublicProjectId projectId) {
		this.projectId = projectId;
	}

	public LogCount getLogCount() {
		return logCount;
	}

	/**
	 * Returns true if this log entry matches the given pattern in one of its filter criteria.
	 *
	 * @return true if the pattern matches the log entry.
	 */
	public final boolean matches(Pattern pattern) {
		// Null criteria are dropped before matching; find() succeeds on a partial match.
		return getFilterCriteria().filter(Objects::nonNull).map(pattern::matcher).anyMatch(Matcher::find);
	}

	/**
	 * <p>
	 * Returns a stream with Strings that are used for filtering. Subclasses can override this method to add their own
	 * additional filtering criteria.
	 * </p>
	 */
	protected Stream<String> getFilterCriteria() {
		long timestamp = getTimestamp();
		// Both the raw millisecond value and its Date text are offered so a filter can match
		// either form.
		return Stream.of(Long.toString(timestamp), new Date(timestamp).toString());
	}

	/**
	 * Returns the formatted log entry.
	 */
	public String getFormattedLogEntry() {
		StringBuilder logEntry = new StringBuilder();
		// Fields are written first, then the counts, so overriding subclasses keep the counts at
		// the end.
		appendFields(logEntry);
		appendErrorStatistics(logEntry);
		return logEntry.toString();
	}

	/**
	 * For any subclass to add their custom fields
	 */
	protected void appendFields(StringBuilder builder) {
		builder.append(getTimestampFormatted()).append(" ");
		builder.append("(timestamp: ").append(getTimestamp()).append(") ");
		// A null project id is printed as "null".
		builder.append(projectId).append(" ");
	}

	protected void appendErrorStatistics(StringBuilder builder) {
		LogCount logCount = getLogCount();
		// Only fatal, error and warning counts are printed; info and debug are left out.
		builder.append(logCount.fatal()).append(" fatals ");
		builder.append(logCount.error()).append(" errors ");
		builder.append(logCount.warning()).append(" warnings ");
	}

	/**
	 * Detects millisecond timestamps in commit descriptors of the form {@code name@timestamp} and appends the
	 * resolved date string to the original timestamp.
	 */
	protected static String formatTimestampsAsDates(String message) {
		Matcher commitDescriptorMatcher = COMMIT_DESCRIPTOR_PATTERN.matcher(message);
		// Collected into a set so each distinct timestamp is replaced once; replacing a duplicate
		// twice would annotate it twice.
		Set<Long> timestamps = commitDescriptorMatcher.results()
				.map(match -> Long.parseLong(match.group(2))).collect(
						Collectors.toSet());
		for (long timestamp : timestamps) {
			String date = DateTimeUtils.getUiFormattedDateString(timestamp);
			// A plain text replace also hits "@timestamp" text elsewhere, and a shorter timestamp
			// that is a prefix of a longer one also matches inside it.
			message = message.replace("@" + timestamp, "@" + timestamp + " (" + date + ")");
		}
		return message;
	}

	public LogIndexBase.EIndexLogLevel getIndexLogLevel() {
		// A failed worker log counts as FATAL even when its counts are all zero, ahead of any
		// count check.
		if (this instanceof ShortWorkerLog shortWorkerLog) {
			if (shortWorkerLog.hasFailed()) {
				return LogIndexBase.EIndexLogLevel.FATAL;
			}
		}
		LogCount logCount = getLogCount();
		if (logCount.fatal() > 0) {
			return LogIndexBase.EIndexLogLevel.FATAL;
		}
		if (logCount.error() > 0) {
			return LogIndexBase.EIndexLogLevel.ERROR;
		}
		if (logCount.warning() > 0) {
			return LogIndexBase.EIndexLogLevel.WARN;
		}
		// Unlike LogCount.getHighestLogLevel, debug counts are not told apart here; anything below
		// warning maps to INFO.
		return LogIndexBase.EIndexLogLevel.INFO;
	}

}
