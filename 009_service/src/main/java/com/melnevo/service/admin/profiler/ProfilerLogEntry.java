package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.profiler.EProfilerLogSeverity;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Log entry pushed by a profiler. The JSON names are fixed by the constants below, so renaming
 * them changes the wire format for existing profilers.
 */
public class ProfilerLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String MESSAGE_TIMESTAMP_PROPERTY = "timestamp";

	private static final String MESSAGE_PROPERTY = "message";

	private static final String DETAILS_PROPERTY = "details";

	private static final String MESSAGE_SEVERITY_PROPERTY = "severity";

	/**
	 * Timestamp (epoch millis) on the profiler when the log entry was generated.
	 */
	@JsonProperty(MESSAGE_TIMESTAMP_PROPERTY)
	private long timestamp;

	@JsonProperty(MESSAGE_PROPERTY)
	private String message;

	/** Might be null, if no detailed message was provided by the profiler. */
	@JsonProperty(DETAILS_PROPERTY)
	private @Nullable String details;

	@JsonProperty(MESSAGE_SEVERITY_PROPERTY)
	private EProfilerLogSeverity severity;

	/**
	 * Jackson builds entries through this constructor. The property names must match the field
	 * annotations, and a missing details value stays null.
	 */
	@JsonCreator
	public ProfilerLogEntry(@JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(DETAILS_PROPERTY) @Nullable String details,
			@JsonProperty(MESSAGE_TIMESTAMP_PROPERTY) long timestamp,
			@JsonProperty(MESSAGE_SEVERITY_PROPERTY) EProfilerLogSeverity severity) {
		this.message = message;
		this.severity = severity;
		this.timestamp = timestamp;
		this.details = details;
	}

	/**
	 * Get the time the log entry printed in milliseconds since the epoch.
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	public String getMessage() {
		return this.message;
	}

	public @Nullable String getDetails() {
		return this.details;
	}

	public EProfilerLogSeverity getSeverity() {
		return this.severity;
	}

}
