package com.melnevo.index.repository.sca;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A {@link CompositionViolation} together with the external properties stored for it; the violation's fields are
 * serialized inline next to the properties.
 *
 * @param violation         the violation.
 * @param dueDate           the due date of the violation in milliseconds since the epoch, if one is set.
 * @param genericProperties further properties of the violation as key-value pairs.
 */
public record ViolationWithProperties(@JsonUnwrapped CompositionViolation violation,
		@JsonProperty("dueDate") @Nullable Long dueDate,
		@JsonProperty("genericProperties") Map<String, String> genericProperties) {

	/** The violation, serialized inline. */
	@JsonUnwrapped
	@Override
	public CompositionViolation violation() {
		return violation;
	}
}
