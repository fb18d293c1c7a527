/*
 * Converts one JSON tree node into a plain Java metric value by looking at the node's kind and,
 * for objects, at which fields are present. MetricArrayDeserializer also calls the static helper
 * for each array element, so single values and arrays are typed the same way.
 */
package com.melnevo.core.metrics.directory;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.node.IntNode;
import tools.jackson.databind.node.LongNode;
import tools.jackson.databind.node.NullNode;
import tools.jackson.databind.node.NumericNode;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.databind.node.StringNode;

/**
 * Deserializes metric values from JSON, guessing the correct type for each metric value.
 */
public class MetricValueDeserializer extends ValueDeserializer<Object> {
	@Override
	public Object deserialize(JsonParser p, DeserializationContext context) {
		// The whole value is read as a tree so the helper can inspect the node kind before picking
		// a Java type.
		JsonNode elementNode = p.readValueAsTree();
		return getMetricValueFromJson(context, elementNode);
	}

	@Nullable
	static Object getMetricValueFromJson(DeserializationContext context, JsonNode elementNode) throws JacksonException {
		// Order matters: LongNode and IntNode are NumericNodes, so their cases must come first or
		// whole numbers would turn into doubles; 3 yields Integer 3, 3.5 yields Double 3.5.
		return switch (elementNode) {
			case LongNode longNode -> longNode.longValue();
			case IntNode intNode -> intNode.intValue();
			case NumericNode numericNode -> numericNode.doubleValue();
			case StringNode textNode -> textNode.stringValue();
			case ObjectNode objectNode -> {
				// An object that has both "map" and "total" is read as a CounterSet, and only
				// other objects are checked for "mapping".
				if (objectNode.has("map") && objectNode.has("total")) {
					yield context.readTreeAsValue(elementNode, CounterSet.class);
				}
				if (objectNode.has("mapping")) {
					yield context.readTreeAsValue(elementNode, Assessment.class);
				}
				CCSMAssert.fail("Unknown metric type: " + elementNode);
				yield null;
			}
			// A JSON null becomes a Java null, which is how an unset metric slot comes back.
			case NullNode ignored -> null;
			default -> CCSMAssert.fail("Unknown metric type: " + elementNode);
		};
	}
}
