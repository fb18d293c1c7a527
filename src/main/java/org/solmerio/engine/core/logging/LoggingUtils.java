package org.solmerio.engine.core.logging;

import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Markers, loggers and helpers for logging.
 */
public class LoggingUtils {

	/** Marks log messages about interactions with external systems (e.g. votes, comments, webhooks). */
	public static final Marker INTERACTION = MarkerManager.getMarker("INTERACTION");

	/** Marks log messages reporting that a connector cannot reach its external system. */
	public static final Marker DOWN_CONNECTOR_STATUS = MarkerManager.getMarker("DOWN_CONNECTOR_STATUS");

	/** Marks log messages reporting that a connector reached its external system, but failed. */
	public static final Marker ERROR_CONNECTOR_STATUS = MarkerManager.getMarker("ERROR_CONNECTOR_STATUS");

	/** Logger for operational events of the server as a whole (e.g. start and shutdown). */
	public static final Logger OPERATIONS_LOGGER = LogManager.getLogger("operations");

	/**
	 * Logger for debug messages that help to track down intermittent problems; its messages show up only if it is
	 * enabled on debug level (e.g. as a custom logger).
	 */
	public static final Logger FLICKER_DEBUG_LOGGER = LogManager.getLogger("flicker-debug");

	/** The layout of console messages of {@link #initLogger()}. */
	private static final String CONSOLE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] %c{1}: %msg%n";

	private LoggingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Sets up logging for command line tools: if log4j found no configuration (and thus logs errors only), logging
	 * is configured to write messages from INFO up to the console. A configuration found by log4j is kept.
	 */
	public static void initLogger() {
		if (!(LogManager.getContext(false) instanceof LoggerContext context)
				|| !(context.getConfiguration() instanceof DefaultConfiguration)) {
			return;
		}
		ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
		builder.add(builder.newAppender("Console", "Console").addAttribute("target", "SYSTEM_OUT")
				.add(builder.newLayout("PatternLayout").addAttribute("pattern", CONSOLE_PATTERN)));
		builder.add(builder.newRootLogger(Level.INFO).add(builder.newAppenderRef("Console")));
		Configurator.reconfigure(builder.build());
	}

	/** Returns whether the event is a parse log entry, i.e. carries {@link ShallowParsingUtils#PARSE_LOG_ENTRY_MARKER}. */
	public static boolean isParseLog(LogEvent event) {
		return hasMarker(event, ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER);
	}

	/** Returns whether the event logs an interaction, i.e. carries {@link #INTERACTION}. */
	public static boolean isInteractionLog(LogEvent event) {
		return hasMarker(event, INTERACTION);
	}

	private static boolean hasMarker(LogEvent event, Marker marker) {
		Marker eventMarker = event.getMarker();
		return eventMarker != null && eventMarker.isInstanceOf(marker);
	}
}
