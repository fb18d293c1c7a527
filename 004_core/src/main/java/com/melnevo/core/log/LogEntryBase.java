package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for all log entries.
 */
@IndexValueClass
public abstract class LogEntryBase implements Comparable<LogEntryBase>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name of {@link #getTimestamp()} used for JSON serialization.
     */
    private static final String TIMESTAMP_PROPERTY_NAME = "timestamp";

    /**
     * Name of {@link #id} used for JSON serialization.
     */
    protected static final String ID_PROPERTY_NAME = "id";

    /**
     * The date time format used in this class.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy/MM/dd HH:mm:ss");

    /**
     * The date time format including offset and zone.
     */
    protected static final DateTimeFormatter DATE_TIME_FORMAT_WITH_ZONE = new DateTimeFormatterBuilder()
            .appendPattern("yyyy/MM/dd HH:mm:ss")
            .appendLiteral(' ').appendOffset("+HH:mm", "Z")
            .appendLiteral(' ').appendZoneText(TextStyle.SHORT)
            .toFormatter();

    /**
     * The unique identification of this log entry.
     */
    @JsonProperty(ID_PROPERTY_NAME)
    private LogEntryIdentifier id;

    /**
     * @param id The unique identification of this log entry.
     */
    protected LogEntryBase(LogEntryIdentifier id) {
        super();
        this.id = id;
    }

    /**
     * @return The point in time the log entry received or created.
     */
    @JsonProperty(TIMESTAMP_PROPERTY_NAME)
    public long getTimestamp() {
        // Throws NullPointerException if the id was never set.
        return this.id.timestamp();
    }

    /**
     * @return The unique identification for this log entry.
     */
    public LogEntryIdentifier getId() {
        return this.id;
    }

    /**
     * Sets the unique identifier of this log entry.
     */
    public void setId(LogEntryIdentifier id) {
        this.id = id;
    }

    /**
     * @return The point in time this log entry received (formatted for detailed logging).
     */
    public String getTimestampFormatted() {
        // No zone is shown here; the zone comes from DateTimeUtils.atZone.
        return DATE_TIME_FORMAT.format(DateTimeUtils.atZone(this.id.timestamp()));
    }

    /**
     * @return The point in time this log entry received (formatted for logging).
     */
    protected String getTimestampFormattedWithZone() {
        return DATE_TIME_FORMAT_WITH_ZONE.format(DateTimeUtils.atZone(this.id.timestamp()));
    }

    @Override
    public int compareTo(LogEntryBase o) {
        // Ordering is by timestamp, then suffix, as defined by LogEntryIdentifier.
        return this.id.compareTo(o.id);
    }
}
