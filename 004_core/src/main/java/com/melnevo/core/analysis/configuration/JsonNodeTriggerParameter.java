package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

/**
 * Implementation of {@link ITriggerParameter} that wraps a {@link JsonNode}.
 */
final class JsonNodeTriggerParameter implements ITriggerParameter {

	/** The JSON-node representation. */
	private final JsonNode value;

	/**
	 * Creates a new instance.
	 */
	public JsonNodeTriggerParameter(JsonNode value) {
		// Never holds null, so toJson and toString need no null checks.
		this.value = Objects.requireNonNull(value, "value");
	}

	@Override
	public JsonNode toJson() {
		// This returns the stored node itself, not a copy.
		return this.value;
	}

	@Override
	public String toString() {
		return this.value.toString();
	}
}
