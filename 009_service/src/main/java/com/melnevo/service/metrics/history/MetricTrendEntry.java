package com.melnevo.service.metrics.history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;

/** Represents a single entry in a trend. */
public class MetricTrendEntry {

	private static final String TIMESTAMP_PROPERTY = "timestamp";

	private static final String VALUE_PROPERTY = "value";

	/** The time stamp for which the value has been committed. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/**
	 * The schema annotation documents the untyped array as metric values in the generated API
	 * description.
	 */
	@Schema(implementation = MetricDirectoryEntry.MetricValues.class)
	@JsonProperty(VALUE_PROPERTY)
	private final Object[] value;

	/**
	 * Lets Jackson rebuild the entry from JSON through this constructor since the fields are
	 * final.
	 */
	@JsonCreator
	public MetricTrendEntry(@JsonProperty(TIMESTAMP_PROPERTY) long timestamp, @JsonProperty(VALUE_PROPERTY) Object[] value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the value. */
	public Object[] getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "MetricTrendEntry [timestamp=" + timestamp + ", value=" + Arrays.toString(value) + "]";
	}

}
