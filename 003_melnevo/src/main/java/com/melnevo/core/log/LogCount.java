/*
 * Holds an immutable count of log events for each of five levels, and is serialized both through
 * Jackson and through Java serialization; the factories build a count with only one level set.
 */
package com.melnevo.core.log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record LogCount(@JsonProperty int debug, @JsonProperty int info, @JsonProperty int warning, @JsonProperty int error,
					   @JsonProperty int fatal) implements Serializable {

	private static final long serialVersionUID = 1L;

	public static LogCount ofZero() {
		return new LogCount(0, 0, 0, 0, 0);
	}

	public static LogCount ofDebug(int debug) {
		return new LogCount(debug, 0, 0, 0, 0);
	}

	public static LogCount ofInfo(int info) {
		return new LogCount(0, info, 0, 0, 0);
	}

	public static LogCount ofWarning(int warning) {
		return new LogCount(0, 0, warning, 0, 0);
	}

	public static LogCount ofError(int error) {
		return new LogCount(0, 0, 0, error, 0);
	}

	public static LogCount ofFatal(int fatal) {
		return new LogCount(0, 0, 0, 0, fatal);
	}

	/**
	 * Plain int sums, so very large counts wrap around.
	 */
	public int errorAndFatal() {
		return error + fatal;
	}

	public int warningAndHigher() {
		return warning + error + fatal;
	}

	/**
	 * Checks from fatal down to debug and returns the first level whose count is above zero; all
	 * zeros falls back to INFO, not DEBUG, while (3,0,0,0,0) gives DEBUG.
	 */
	public ELogLevel getHighestLogLevel() {
		if (fatal > 0) {
			return ELogLevel.FATAL;
		}

		if (error > 0) {
			return ELogLevel.ERROR;
		}

		if (warning > 0) {
			return ELogLevel.WARN;
		}

		if (info > 0) {
			return ELogLevel.INFO;
		}

		if (debug > 0) {
			return ELogLevel.DEBUG;
		}

		return ELogLevel.INFO;
	}
}
