package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

import tools.jackson.databind.JsonNode;

/**
 * Interface implemented by objects that represent a parameter for an analysis
 * trigger.
 *
 * <p>
 * Trigger parameters are not stored directly; they are serialized to JSON and then stored.
 */
@NoIndexValueClass(rationale = "Trigger parameters are not stored directly.\n" +
		"Instead, this will be serialized to JSON and then stored.\n" +
		"Of course, implementing classes may still be stored in a different index.\n")
public interface ITriggerParameter {

	/**
	 * Returns the parameter as a {@link JsonNode}.
	 */
	@JsonIgnore
	default JsonNode toJson() {
		// Uses the shared mapper, so the JSON reflects its configured serialization of the
		// implementing class.
		return JsonUtils.getJsonMapper().valueToTree(this);
	}

	/**
	 * Creates a new TriggerParameter containing the given value.
	 */
	static ITriggerParameter of(String value) {
		Objects.requireNonNull(value, "value");
		// Null is rejected because a text node needs a value. The primitive overloads below cannot
		// receive null.
		return new JsonNodeTriggerParameter(JsonUtils.getJsonMapper().getNodeFactory().textNode(value));
	}

	/**
	 * Creates a new TriggerParameter containing the given value.
	 */
	static ITriggerParameter of(boolean value) {
		return new JsonNodeTriggerParameter(JsonUtils.getJsonMapper().getNodeFactory().booleanNode(value));
	}

	/**
	 * Creates a new TriggerParameter containing the given value.
	 */
	static ITriggerParameter of(int value) {
		return new JsonNodeTriggerParameter(JsonUtils.getJsonMapper().getNodeFactory().numberNode(value));
	}

	/**
	 * Creates a new TriggerParameter containing the given value.
	 */
	static ITriggerParameter of(long value) {
		return new JsonNodeTriggerParameter(JsonUtils.getJsonMapper().getNodeFactory().numberNode(value));
	}

	/**
	 * Creates a new TriggerParameter containing the given value.
	 */
	static ITriggerParameter of(Duration value) {
		Objects.requireNonNull(value, "value");
		// The Duration's JSON form depends on how the shared mapper serializes java.time types.
		return new JsonNodeTriggerParameter(JsonUtils.getJsonMapper().valueToTree(value));
	}

	/**
	 * Returns the given value if it already is a trigger parameter, otherwise wraps its JSON representation.
	 */
	static ITriggerParameter of(Object value) {
		Objects.requireNonNull(value, "value");
		// An existing parameter is returned as is rather than being serialized into a nested JSON
		// node.
		if (value instanceof ITriggerParameter) {
			return (ITriggerParameter) value;
		}
		return new JsonNodeTriggerParameter(JsonUtils.getJsonMapper().valueToTree(value));
	}
}
