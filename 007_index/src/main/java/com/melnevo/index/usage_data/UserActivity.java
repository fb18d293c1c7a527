package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * User activity info for {@link UsageInfo}
 *
 * The jackson annotations allow deserialization while keeping the record
 * immutable.
 */
public record UserActivity(@JsonProperty(SINCE_PROPERTY) String since,
						   @JsonProperty(COUNT_PROPERTY) int count) implements Serializable {

	/**
	 * The record is Serializable, so this pins the stream format of stored instances.
	 */
	private static final long serialVersionUID = 1L;
	private static final String SINCE_PROPERTY = "since";
	private static final String COUNT_PROPERTY = "count";

	/**
	 * Explicit creator so Jackson builds the record through its canonical constructor using the
	 * annotated property names.
	 */
	@JsonCreator
	public UserActivity {
	}

	/**
	 * Keeps the serialized name equal to the constructor property so that a round trip preserves
	 * the field.
	 */
	@JsonProperty(SINCE_PROPERTY)
	@Override
	public String since() {
		return since;
	}

	@JsonProperty(COUNT_PROPERTY)
	@Override
	public int count() {
		return count;
	}
}
