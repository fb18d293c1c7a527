package com.melnevo.core.log.profiler;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.ShortLogEntryBase;

import java.util.stream.Stream;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents a short record of a detailed profiler log. */
@IndexValueClass
public class ShortProfilerLog extends ShortLogEntryBase {

	/** Version number for serialization */
	private static final long serialVersionUID = 1L;

	/** Property name */
	private static final String MESSAGE_PROPERTY_NAME = "message";

	/** Property name */
	private static final String LEVEL_PROPERTY_NAME = "level";

	/**
	 * The entries log level, this represents the highest level of log event which
	 * was logged in the entry.
	 */
	@JsonProperty(LEVEL_PROPERTY_NAME)
	private final ELogLevel level;

	/** A single line message summarizing the full log entry. */
	@JsonProperty(MESSAGE_PROPERTY_NAME)
	private final String message;

	/**
	 * Constructor. Derives log entry log level from counts of error, warning and
	 * debug log entries.
	 */
	public ShortProfilerLog(LogEntryIdentifier id, int debugDetails, int fatalDetails, int errorDetails,
			int warningDetails, String logMessage) {
		// The level is derived only from the error, warning and debug counts. The fatal count is
		// passed on but does not affect the level.
		this(id, ELogLevel.fromCounts(errorDetails, warningDetails, debugDetails), debugDetails, fatalDetails,
				errorDetails, warningDetails, logMessage);
	}

	/**
	 * Constructor
	 */
	public ShortProfilerLog(LogEntryIdentifier id, ELogLevel level, int debugDetails, int fatalDetails,
			int errorDetails, int warningDetails, String message) {
		// Null is passed as the base class's last constructor argument. This class keeps its
		// summary in its own message field instead.
		super(id, debugDetails, fatalDetails, errorDetails, warningDetails, null);
		this.level = level;
		this.message = message;
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		// The level is recomputed from the counts rather than read from the stored level field, so
		// an entry built with an explicit level can print a different one.
		builder.append(ELogLevel.fromCounts(getErrorCount(), getWarningCount(), getDebugCount())).append("\t");
		builder.append(getTimestampFormattedWithZone()).append("\t");
		builder.append(message).append("\n ");
	}

	/** {@inheritDoc} */
	@Override
	protected void appendErrorStatistics(StringBuilder builder) {
		// no statistics for coverage logs
	}

	/**
	 * {@inheritDoc} Also includes {@value #MESSAGE_PROPERTY_NAME} which serves as
	 * the log summary.
	 */
	@Override
	protected Stream<String> getFilterCriteria() {
		// Adding the message lets filters match on the summary text as well as on the criteria
		// from the base class.
		return Stream.concat(super.getFilterCriteria(), Stream.of(message));
	}

}
