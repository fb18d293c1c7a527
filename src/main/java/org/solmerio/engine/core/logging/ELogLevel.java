package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Level;

/**
 * Log levels, ordered from least to most severe ({@link #OFF} first, so it is the neutral element when looking for
 * the most severe level). Stored by ordinal, so the order must not change.
 */
public enum ELogLevel {

	/** No level. */
	OFF(Level.OFF),

	/** Trace level. */
	TRACE(Level.TRACE),

	/** Debug level. */
	DEBUG(Level.DEBUG),

	/** Info level. */
	INFO(Level.INFO),

	/** Warning level. */
	WARN(Level.WARN),

	/** Error level. */
	ERROR(Level.ERROR),

	/** Fatal level. */
	FATAL(Level.FATAL);

	/** The corresponding log4j level. */
	private final Level log4JLevel;

	ELogLevel(Level log4JLevel) {
		this.log4JLevel = log4JLevel;
	}

	/** Returns the corresponding log4j level. */
	public Level getLog4JLevel() {
		return log4JLevel;
	}

	/** Returns the level corresponding to the given log4j level ({@link #OFF} for levels not listed here). */
	static ELogLevel fromLog4JLevel(Level level) {
		for (ELogLevel logLevel : values()) {
			if (logLevel.log4JLevel.equals(level)) {
				return logLevel;
			}
		}
		return OFF;
	}

	/**
	 * Derives the level of an entry from its counts of errors, warnings and debug messages: the most severe level
	 * with a nonzero count, and {@link #INFO} if all counts are zero.
	 */
	public static ELogLevel fromCounts(int errorCount, int warningCount, int debugCount) {
		if (errorCount > 0) {
			return ERROR;
		}
		if (warningCount > 0) {
			return WARN;
		}
		if (debugCount > 0) {
			return DEBUG;
		}
		return INFO;
	}
}
