package com.melnevo.core.analysis.configuration;

import java.util.Objects;

import tools.jackson.databind.JsonNode;

/** Default implementation of {@link ITriggerParameter}. */
final class JsonNodeTriggerParameter implements ITriggerParameter {
	private final JsonNode value;

	/** Create a new trigger parameter for the given json {@code value}. */
	public JsonNodeTriggerParameter(JsonNode value) {
		// A null value is rejected here, so toJson and toString never see null.
		this.value = Objects.requireNonNull(value, "value");
	}

	@Override
	public JsonNode toJson() {
		return value;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
