/*
 * Ranks profiler health from UNKNOWN through OK and WARNING to CRITICAL, and merges two health
 * values or a log severity into one.
 */
package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the health of the profiler.
 */
@ExportToTypeScript
@IndexValueClass
public enum EProfilerHealth {

	@JsonProperty("unknown")
	UNKNOWN,

	@JsonProperty("ok")
	OK,

	@JsonProperty("warning")
	WARNING,

	@JsonProperty("critical")
	CRITICAL;

	/**
	 * The worse value wins: CRITICAL over everything, then WARNING. UNKNOWN on the left gives back
	 * the other value, so UNKNOWN.join(OK) is OK, while OK.join(UNKNOWN) throws. A null argument
	 * keeps this value.
	 */
	public EProfilerHealth join(EProfilerHealth other) {
		if (other == null) {
			return this;
		}

		if (this == CRITICAL || other == CRITICAL) {
			return CRITICAL;
		}

		if (this == WARNING || other == WARNING) {
			return WARNING;
		}

		if (this == UNKNOWN) {
			return other;
		}

		if (other == UNKNOWN) {
			throw new IllegalArgumentException("Did not expect joining with UNKNOWN profiler health information");
		}

		return OK;
	}

	/**
	 * ERROR raises the health to CRITICAL and WARNING raises it to WARNING. INFO and DEBUG leave
	 * it unchanged.
	 */
	public EProfilerHealth joinSeverity(EProfilerLogSeverity logSeverity) {
		if (logSeverity == EProfilerLogSeverity.ERROR) {
			return join(CRITICAL);
		}

		if (logSeverity == EProfilerLogSeverity.WARNING) {
			return join(WARNING);
		}

		return this;
	}

}
