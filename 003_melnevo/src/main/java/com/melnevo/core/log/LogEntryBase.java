package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for log entries.
 */
@IndexValueClass
public abstract class LogEntryBase implements Comparable<LogEntryBase>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TIMESTAMP_PROPERTY_NAME = "timestamp";

	protected static final String ID_PROPERTY_NAME = "id";

	/**
	 * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all entries.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMAT =
			DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	/**
	 * Example output: "2024/01/31 14:05:09 +01:00 CET"; a zero offset prints as "Z".
	 */
	protected static final DateTimeFormatter DATE_TIME_FORMAT_WITH_ZONE =
			new DateTimeFormatterBuilder()
					.appendPattern("yyyy/MM/dd HH:mm:ss")
					.appendLiteral(' ')
					.appendOffset("+HH:mm", "Z")
					.appendLiteral(' ')
					.appendZoneText(TextStyle.SHORT)
					.toFormatter();

	/**
	 * Unique ID of this log entry. The timestamp of the log entry is extracted from this ID.
	 */
	@JsonProperty
	private LogEntryIdentifier id;

	protected LogEntryBase(LogEntryIdentifier id) {
		this.id = id;
	}

	/**
	 * The timestamp of this log entry as milliseconds since epoch.
	 */
	@JsonProperty(TIMESTAMP_PROPERTY_NAME)
	public long getTimestamp() {
		// The timestamp is always read from the id, so setId also changes the reported timestamp.
		return id.timestamp();
	}

	public LogEntryIdentifier getId() {
		return id;
	}

	public void setId(LogEntryIdentifier id) {
		this.id = id;
	}

	/**
	 * Returns the formatted timestamp of the log entry in format {@code yyyy/MM/dd HH:mm:ss}
	 */
	public String getTimestampFormatted() {
		return DATE_TIME_FORMAT.format(DateTimeUtils.atZone(id.timestamp()));
	}

	/**
	 * Returns the formatted timestamp of the log entry in format {@code yyyy/MM/dd HH:mm:ss +hh:mm ZONE}
	 */
	protected String getTimestampFormattedWithZone() {
		return DATE_TIME_FORMAT_WITH_ZONE.format(DateTimeUtils.atZone(id.timestamp()));
	}

	@Override
	public int compareTo(LogEntryBase other) {
		// Ordering is fully delegated to the identifier: by timestamp first, then by suffix.
		return id.compareTo(other.id);
	}

}
