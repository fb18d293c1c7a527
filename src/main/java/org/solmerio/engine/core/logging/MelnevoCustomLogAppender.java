package org.solmerio.engine.core.logging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.jspecify.annotations.Nullable;

/**
 * Appender for custom loggers configured at run time (see {@link #updateLog4j(Collection)}): it buffers the events
 * of those loggers until they are taken with {@link #getAndClearEvents()}.
 */
public class MelnevoCustomLogAppender extends AbstractAppender {

	/** The name of the appender in the log4j configuration. */
	private static final String NAME = "MelnevoCustomLogAppender";

	/** The buffered events. */
	private static final List<LogEvent> EVENTS = new ArrayList<>();

	/** The names of the loggers added to the log4j configuration by the last update. */
	private static final Set<String> CONFIGURED_LOGGER_NAMES = new HashSet<>();

	/** The settings this appender collects events for. */
	private final List<CompiledSettings> settings;

	private MelnevoCustomLogAppender(List<CompiledSettings> settings) {
		super(NAME, null, null, true, Property.EMPTY_ARRAY);
		this.settings = settings;
	}

	/** Buffers the event if one of the settings accepts it. */
	@Override
	public void append(LogEvent event) {
		if (settings.stream().anyMatch(setting -> setting.accepts(event))) {
			synchronized (EVENTS) {
				EVENTS.add(event.toImmutable());
			}
		}
	}

	/** Returns the buffered events and empties the buffer. */
	public static List<LogEvent> getAndClearEvents() {
		synchronized (EVENTS) {
			List<LogEvent> events = new ArrayList<>(EVENTS);
			EVENTS.clear();
			return events;
		}
	}

	/** Configures custom loggers for the given logger names and levels (see {@link #updateLog4j(Collection)}). */
	public static void updateLog4j(Map<String, ELogLevel> loggers) {
		updateLog4j(loggers.entrySet().stream()
				.map(entry -> new LoggerSettings(null, entry.getKey(), entry.getValue(), null)).toList());
	}

	/**
	 * Replaces the custom loggers of the log4j configuration with the given ones. Each logger gets its configured
	 * level, and its events of that level or more severe whose message contains a match of the regex filter (if
	 * any) are buffered by this appender. The loggers still pass their events to the appenders of the root logger,
	 * at the root logger's level.
	 */
	public static synchronized void updateLog4j(Collection<LoggerSettings> loggers) {
		if (!(LogManager.getContext(false) instanceof LoggerContext context)) {
			return;
		}
		MelnevoLogAppender.register();
		Configuration configuration = context.getConfiguration();
		CONFIGURED_LOGGER_NAMES.forEach(configuration::removeLogger);
		CONFIGURED_LOGGER_NAMES.clear();

		MelnevoCustomLogAppender appender = new MelnevoCustomLogAppender(
				loggers.stream().map(CompiledSettings::new).toList());
		appender.start();
		configuration.addAppender(appender);

		LoggerConfig rootLogger = configuration.getRootLogger();
		for (LoggerSettings logger : loggers) {
			if (!CONFIGURED_LOGGER_NAMES.add(logger.name())) {
				continue;
			}
			Level level = loggers.stream().filter(other -> other.name().equals(logger.name()))
					.map(other -> other.level().getLog4JLevel()).max(Comparator.comparingInt(Level::intLevel))
					.orElseThrow();
			LoggerConfig loggerConfig = new LoggerConfig(logger.name(), level, false);
			loggerConfig.addAppender(appender, null, null);
			for (Appender rootAppender : rootLogger.getAppenders().values()) {
				loggerConfig.addAppender(rootAppender, rootLogger.getLevel(), null);
			}
			configuration.removeLogger(logger.name());
			configuration.addLogger(logger.name(), loggerConfig);
		}
		context.updateLoggers();
	}

	/**
	 * The settings of a custom logger.
	 *
	 * @param id
	 *            the id of the settings; a random one is chosen if {@code null} is given.
	 * @param name
	 *            the name of the logger (e.g. a package name).
	 * @param level
	 *            the least severe level of events collected.
	 * @param regexFilter
	 *            if not {@code null}, only events whose message contains a match of this regular expression are
	 *            collected.
	 */
	public record LoggerSettings(UUID id, String name, ELogLevel level, @Nullable String regexFilter)
			implements Serializable {

		/** Constructor. */
		public LoggerSettings(@Nullable UUID id, String name, ELogLevel level, @Nullable String regexFilter) {
			this.id = id != null ? id : UUID.randomUUID();
			this.name = name;
			this.level = level;
			this.regexFilter = regexFilter;
		}
	}

	/** {@link LoggerSettings} with the regex filter compiled. */
	private record CompiledSettings(LoggerSettings settings, @Nullable Pattern filter) {

		private CompiledSettings(LoggerSettings settings) {
			this(settings, settings.regexFilter() == null ? null : Pattern.compile(settings.regexFilter()));
		}

		/** Returns whether the event is one of the events collected for these settings. */
		private boolean accepts(LogEvent event) {
			String loggerName = event.getLoggerName();
			return (loggerName.equals(settings.name()) || loggerName.startsWith(settings.name() + "."))
					&& event.getLevel().isMoreSpecificThan(settings.level().getLog4JLevel())
					&& (filter == null || filter.matcher(event.getMessage().getFormattedMessage()).find());
		}
	}
}
