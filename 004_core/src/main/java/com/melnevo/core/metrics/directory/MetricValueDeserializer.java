package com.melnevo.core.metrics.directory;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Deserializes a single value of the {@link MetricDirectory} JSON object. Which type the value is depends on what
 * subclass of {@link JsonNode} the {@link JsonParser#readValueAsTree()} call returns. E.g., a
 * {@link com.fasterxml.jackson.databind.node.TextNode} gets converted to {@link String}, a
 * {@link com.fasterxml.jackson.databind.node.LongNode} gets converted to {@link Long}, etc.
 */
public class MetricValueDeserializer extends JsonDeserializer<Object> {

	@Override
	public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		JsonNode elementNode = p.readValueAsTree();
		return getMetricValueFromJson(p, elementNode);
	}

	/* package */ static @Nullable Object getMetricValueFromJson(JsonParser p, JsonNode elementNode) throws JsonProcessingException {
		return switch (elementNode) {
			case LongNode longNode -> longNode.longValue();
			case IntNode intNode -> intNode.intValue();
			// Must follow the LongNode and IntNode cases, since those are NumericNodes too and
			// would otherwise become doubles. Any other numeric node, such as a decimal or big
			// integer, is read as a double.
			case NumericNode numericNode -> numericNode.doubleValue();
			case TextNode textNode -> textNode.textValue();
			case ObjectNode objectNode -> {
				// A CounterSet is recognized by having both a "map" and a "total" field, and an
				// Assessment by a "mapping" field. The CounterSet check comes first, so an object
				// with all three fields deserializes as a CounterSet.
				if (objectNode.has("map") && objectNode.has("total")) {
					yield p.getCodec().treeToValue(elementNode, CounterSet.class);
				} else if (objectNode.has("mapping")) {
					yield p.getCodec().treeToValue(elementNode, Assessment.class);
				} else {
					CCSMAssert.fail("Unknown metric type: " + elementNode);
					// Only reached if the failed assertion does not throw. The value then reads as
					// null.
					yield null;
				}
			}
			// A JSON null yields a null metric value rather than failing.
			case NullNode ignored -> null;
			default -> CCSMAssert.fail("Unknown metric type: " + elementNode);
		};
	}
}
