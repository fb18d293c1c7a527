package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.log.js.DetailedJavaScriptErrorLog;
import com.melnevo.core.log.profiler.DetailedProfilerLog;
import com.melnevo.core.log.service.DetailedServiceLog;
import com.melnevo.core.log.worker.DetailedWorkerLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base type for detailed log entries.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DetailedWorkerLog.class)
@JsonSubTypes({
        // defaultImpl means JSON without a type property or with an unknown name is read as
        // DetailedWorkerLog.
        @JsonSubTypes.Type(value = DetailedJavaScriptErrorLog.class, name = "DetailedJavaScriptErrorLog"),
        @JsonSubTypes.Type(value = DetailedServiceLog.class, name = "DetailedServiceLog"),
        @JsonSubTypes.Type(value = DetailedProfilerLog.class, name = "DetailedProfilerLog"),
        @JsonSubTypes.Type(value = DetailedWorkerLog.class, name = "DetailedWorkerLog")
})
@IndexValueClass
public abstract class DetailedLogEntryBase extends LogEntryBase {
    private static final long serialVersionUID = 1L;

    /**
     * Name of {@link #loggingEvents} used for JSON serialization.
     */
    protected static final String LOGGING_EVENTS_PROPERTY_NAME = "loggingEvents";

    /**
     * The actual log entries
     */
    @JsonProperty(LOGGING_EVENTS_PROPERTY_NAME)
    private final List<LoggingEventTransport> loggingEvents = new ArrayList<>();

    /**
     * @param identifier    The unique identification of the log entry.
     * @param loggingEvents The collection of logging events of this log entry.
     */
    protected DetailedLogEntryBase(LogEntryIdentifier identifier,
                                   Collection<LoggingEventTransport> loggingEvents) {
        super(identifier);
        // The given events are copied, so later changes to the caller's collection do not affect
        // this entry.
        this.loggingEvents.addAll(loggingEvents);
    }

    /**
     * @return The collection of logging events this log entry has.
     */
    public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
        return CollectionUtils.asUnmodifiable(loggingEvents);
    }

    /**
     * @param pattern The pattern which the values in {@link #getFilterCriteria()} should match.
     * @return True if this log entry matches the given pattern, false otherwise.
     */
    public final boolean matches(Pattern pattern) {
        // Uses find, so the pattern only has to occur somewhere in one value; null values are
        // skipped.
        return this.getFilterCriteria()
                .filter(Objects::nonNull)
                .map(pattern::matcher)
                .anyMatch(Matcher::find);
    }

    /**
     * @return A stream with all values of the entry that are suitable for filtering.
     */
    protected Stream<String> getFilterCriteria() {
        long timestamp = getTimestamp();
        // The timestamp is offered both as raw milliseconds and as Date text, so a filter can
        // match either form.
        return Stream.concat(
                Stream.of(Long.toString(timestamp), new Date(timestamp).toString()),
                loggingEvents.stream().flatMap(event -> Stream.of(event.getMessage()))
        );
    }

    /**
     * Format the logs in a printable format.
     *
     * @return The collection of the log entries of this log. These entries include the log level
     */
    public Stream<String> getFormattedLogEntry() {
        // Each line is a tab, the level, a tab and space, then the message.
        return getLoggingEvents().stream().map(event -> "\t%s\t %s".formatted(event.getLevel(), event.getMessage()));
    }
}
