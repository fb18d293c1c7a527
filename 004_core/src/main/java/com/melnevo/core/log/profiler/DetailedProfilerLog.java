/*
 * Keeps a profiler log's identifier and its logging events, and turns each event into one
 * tab-separated text line. Jackson builds instances from the "id" and "loggingEvents" properties.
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

/** Represents a detailed record of a profiler log. */
@IndexValueClass
public class DetailedProfilerLog extends DetailedLogEntryBase {

	/** Version number for serialization */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	@JsonCreator
	public DetailedProfilerLog(@JsonProperty("id") LogEntryIdentifier id,
			@JsonProperty("loggingEvents") Collection<LoggingEventTransport> loggingEvents) {
		super(id, loggingEvents);
	}

	@Override
	public Stream<String> getFormattedLogEntry() {
		// Each event gives one line: level, a tab, its time placed in a zone and formatted with
		// DATE_TIME_FORMAT_WITH_ZONE, two tabs, then the message. An empty event collection gives
		// an empty stream.
		return getLoggingEvents().stream().map(event -> "%s\t%s\t\t%s".formatted(event.getLevel(),
				DATE_TIME_FORMAT_WITH_ZONE.format(DateTimeUtils.atZone(event.getTime())),
				event.getMessage()));
	}
}
