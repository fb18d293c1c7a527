package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.core.log.ai.DetailedAiLog;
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
 * Base class for detailed log entries. Every detailed log entry consists of an id and a list of logging events.
 */
@JsonSubTypes({
		@Type(value = DetailedJavaScriptErrorLog.class, name = "DetailedJavaScriptErrorLog"),
		@Type(value = DetailedServiceLog.class, name = "DetailedServiceLog"),
		@Type(value = DetailedAiLog.class, name = "DetailedAiLog"),
		@Type(value = DetailedProfilerLog.class, name = "DetailedProfilerLog"),
		@Type(value = DetailedWorkerLog.class, name = "DetailedWorkerLog"),
})
@IndexValueClass
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DetailedWorkerLog.class)
public abstract class DetailedLogEntryBase extends LogEntryBase {

	private static final long serialVersionUID = 1L;

	protected static final String LOGGING_EVENTS_PROPERTY_NAME = "loggingEvents";

	@JsonProperty
	private final List<LoggingEventTransport> loggingEvents = new ArrayList<>();

	protected DetailedLogEntryBase(LogEntryIdentifier identifier, Collection<LoggingEventTransport> loggingEvents) {
		super(identifier);
		this.loggingEvents.addAll(loggingEvents);
	}

	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		return CollectionUtils.asUnmodifiable(loggingEvents);
	}

	/**
	 * Returns true if the object contains a match of the given pattern.
	 */
	public final boolean matches(Pattern pattern) {
		// Null criteria are dropped before matching; find() accepts a match anywhere in a string,
		// not only a whole-string match.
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
		// either form, followed by every event message.
		return Stream.concat(Stream.of(Long.toString(timestamp), new Date(timestamp).toString()),
				loggingEvents.stream().flatMap(event -> Stream.of(event.getMessage())));
	}

	/**
	 * Returns a stream with the formatted log entry. Each stream entry should be a complete line without any additional
	 * line breaks.
	 */
	public Stream<String> getFormattedLogEntry() {
		// Each line starts with a tab and has no line break of its own, as the method contract
		// requires; a message containing line breaks would still span several lines.
		return getLoggingEvents().stream()
				.map(event -> "\t%s\t %s".formatted(event.getLevel(), event.getMessage()));
	}

}
