/*
 * Detailed profiler log entry that holds only the identifier and logging events passed to the
 * shared detailed base. Its own contribution is to render each event as a single tab-separated
 * text line.
 */
package com.melnevo.core.log.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;

import java.util.Collection;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * We only use {@link DetailedLogEntryBase} since there is no additional data in
 * a {@link DetailedProfilerLog}
 */
@IndexValueClass
public class DetailedProfilerLog extends DetailedLogEntryBase {

    private static final long serialVersionUID = 1L;

    @JsonCreator
    public DetailedProfilerLog(@JsonProperty LogEntryIdentifier id,
                               @JsonProperty Collection<LoggingEventTransport> loggingEvents) {
        super(id, loggingEvents);
    }

    @Override
    public Stream<String> getFormattedLogEntry() {
        // Each event becomes level, tab, zoned timestamp, two tabs, then the message, for example
        // "INFO\t<time>\t\tstarted". The event time is converted with DateTimeUtils.atZone and
        // formatted with the inherited DATE_TIME_FORMAT_WITH_ZONE.
        return getLoggingEvents().stream()
                .map(event -> "%s\t%s\t\t%s".formatted(event.getLevel(),
                        DATE_TIME_FORMAT_WITH_ZONE.format(DateTimeUtils.atZone(event.getTime())),
                        event.getMessage()));
    }
}
