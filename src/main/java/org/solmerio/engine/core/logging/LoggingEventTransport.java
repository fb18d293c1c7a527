package org.solmerio.engine.core.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.jspecify.annotations.Nullable;

/**
 * A logging event in a form that can be stored and sent to clients (JSON and Java serialization). Two events are
 * equal if they have the same level and message, so collecting events in a set removes repetitions of a message.
 */
public class LoggingEventTransport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The message, including the stack trace of a logged throwable. */
	@JsonProperty("message")
	private final String message;

	/** The level. */
	@JsonProperty("level")
	private final ELogLevel level;

	/** The time of the event (epoch milliseconds). */
	@JsonProperty("time")
	private final long time;

	/** The name of the thread that logged the event, if known. */
	@JsonProperty("threadName")
	private final @Nullable String threadName;

	/** The context data (thread context map) of the event. */
	@JsonProperty("contextData")
	private final HashMap<String, String> contextData;

	/** Constructor for an event without thread name and context data. */
	public LoggingEventTransport(String message, ELogLevel level, long time) {
		this(message, level, time, null, Collections.emptyMap());
	}

	/** Constructor. */
	@JsonCreator
	public LoggingEventTransport(@JsonProperty("message") String message, @JsonProperty("level") ELogLevel level,
			@JsonProperty("time") long time, @JsonProperty("threadName") @Nullable String threadName,
			@JsonProperty("contextData") @Nullable Map<String, String> contextData) {
		this.message = message;
		this.level = level;
		this.time = time;
		this.threadName = threadName;
		this.contextData = new HashMap<>(Objects.requireNonNullElse(contextData, Collections.emptyMap()));
	}

	/** Creates an event with the given message and level at the current time. */
	public static LoggingEventTransport of(String message, ELogLevel level) {
		return new LoggingEventTransport(message, level, System.currentTimeMillis());
	}

	/**
	 * Converts log4j events. The message of a converted event is the formatted message, followed by the stack trace
	 * of the logged throwable, if any.
	 */
	public static List<LoggingEventTransport> convertFromLog4j(Collection<? extends LogEvent> events) {
		return events.stream().map(LoggingEventTransport::convertFromLog4j).toList();
	}

	private static LoggingEventTransport convertFromLog4j(LogEvent event) {
		String message = event.getMessage().getFormattedMessage();
		Throwable thrown = event.getThrown();
		if (thrown != null) {
			message += "\n" + ExceptionUtils.getStackTrace(thrown);
		}
		return new LoggingEventTransport(message, ELogLevel.fromLog4JLevel(event.getLevel()), event.getTimeMillis(),
				event.getThreadName(), event.getContextData().toMap());
	}

	/** Returns a copy of this event whose message is the given function applied to this event's message. */
	public LoggingEventTransport withMessageBy(UnaryOperator<String> messageFunction) {
		return new LoggingEventTransport(messageFunction.apply(message), level, time, threadName, contextData);
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the time of the event (epoch milliseconds). */
	public long getTime() {
		return time;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof LoggingEventTransport event && level == event.level && message.equals(event.message);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(level, message);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return level + ": " + message;
	}
}
