package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.config.NullConfiguration;
import org.jspecify.annotations.Nullable;

/**
 * Access to the log4j configuration the server runs with, for the appenders that are added to it at run time.
 */
public class MelnevoLoggingConfigurationFactory {

	private MelnevoLoggingConfigurationFactory() {
		// static access only
	}

	/**
	 * Returns whether a log4j configuration was loaded (e.g. from {@code log4j2.xml}), so that custom loggers (see
	 * {@link MelnevoCustomLogAppender}) can be added to it. Without one, log4j runs with its default configuration
	 * and custom logs are not supported.
	 */
	public static boolean configurationSupportsCustomLogs() {
		return getLoadedConfiguration() != null;
	}

	/** Returns the loaded log4j configuration, or {@code null} if log4j runs without one. */
	static @Nullable Configuration getLoadedConfiguration() {
		if (!(LogManager.getContext(false) instanceof LoggerContext context)) {
			return null;
		}
		Configuration configuration = context.getConfiguration();
		if (configuration instanceof DefaultConfiguration || configuration instanceof NullConfiguration) {
			return null;
		}
		return configuration;
	}
}
