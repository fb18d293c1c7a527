package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Marker interface to indicate which types can be used as a parameter in trigger jobs. These values will be serialized
 * to JSON and are therefore not directly stored to an index. This allows complete freedom in regards to the
 * implementing types.
 *
 * @apiNote Deserialization is done via the Jackson library and more type information (like a constructor) may be needed
 * to specify a clear way of (de-)serializing to later on deserialize the data. Otherwise, Jackson will need to
 * sometimes use reflection on deserialization in order to properly select a suitable implementation of the interface.
 *
 * @see org.solmerio.engine.commons.util.JsonUtils
 *
 * @see #of(Object)
 * @see #toJson()
 */
@NoIndexValueClass(rationale = "Trigger parameters are not stored directly.\n" +
		"Instead, this will be serialized to JSON and then stored.\n" +
		"Of course, implementing classes may still be stored in a different index.\n")
public interface ITriggerParameter {

	/**
	 * Returns the object in a JSON representation, which should be able to be deserialized back again (given the
	 * specific type).
	 *
	 * @see org.solmerio.engine.commons.util.JsonUtils#getObjectMapper()
	 */
	@JsonIgnore
	default JsonNode toJson() {
		// The default serializes this object with the shared mapper. Implementations that already
		// hold a node return it directly.
		return JsonUtils.getObjectMapper().valueToTree(this);
	}

	/**
	 * Creates an {@link ITriggerParameter} for the given String {@link JsonNode}.
	 */
	static ITriggerParameter of(String value) {
		// Null is rejected here instead of becoming a JSON null node.
		Objects.requireNonNull(value, "value");
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().textNode(value));
	}

	/**
	 * Creates an {@link ITriggerParameter} for the given boolean {@link JsonNode}.
	 */
	static ITriggerParameter of(boolean value) {
		// The primitive overloads build their nodes directly, so no mapper conversion is involved.
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().booleanNode(value));
	}

	/**
	 * Creates an {@link ITriggerParameter} for the given int {@link JsonNode}.
	 */
	static ITriggerParameter of(int value) {
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().numberNode(value));
	}

	/**
	 * Creates an {@link ITriggerParameter} for the given long {@link JsonNode}.
	 */
	static ITriggerParameter of(long value) {
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().numberNode(value));
	}

	/**
	 * Creates an {@link ITriggerParameter} for the given double {@link JsonNode}.
	 */
	static ITriggerParameter of(double value) {
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().getNodeFactory().numberNode(value));
	}

	/**
	 * Creates an {@link ITriggerParameter} for the given object.
	 * <p>
	 * If the value is already an {@link ITriggerParameter} then this implementation will be reused. It is ensured that
	 * the serialized {@link JsonNode} of the created {@link ITriggerParameter} will be the same as the given value.
	 */
	static ITriggerParameter of(Object value) {
		// An object that is already a trigger parameter is returned as it is, which avoids
		// wrapping it a second time.
		Objects.requireNonNull(value, "value");
		if (value instanceof ITriggerParameter triggerParameter) {
			return triggerParameter;
		}
		// Arbitrary objects are converted to a tree at this point, so later changes to the object
		// are not reflected in the parameter.
		return new JsonNodeTriggerParameter(JsonUtils.getObjectMapper().valueToTree(value));
	}

}
