/*
 * Severity levels of profiler log messages, each with a JSON name and a matching engine log level.
 */
package com.melnevo.index.admin.profiler;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EProfilerLogSeverity {

	@JsonProperty("info")
	INFO,

	@JsonProperty("error")
	ERROR,

	@JsonProperty("warn")
	WARNING,

	@JsonProperty("debug")
	DEBUG;

	/**
	 * WARNING maps to WARN, and INFO shares the default branch, so it maps to INFO.
	 */
	public ELogLevel toLogLevel() {
		ELogLevel level;
		switch (this) {
		case ERROR:
			level = ELogLevel.ERROR;
			break;
		case WARNING:
			level = ELogLevel.WARN;
			break;
		case DEBUG:
			level = ELogLevel.DEBUG;
			break;
		case INFO:
		default:
			level = ELogLevel.INFO;
			break;
		}
		return level;
	}

}
