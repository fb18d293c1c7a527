package com.melnevo.core.metrics.directory;

import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.node.ArrayNode;

/**
 * Deserializes metric arrays from JSON, guessing the correct type for each metric value. This allows us to neither
 * always require the schema nor store metric type data alongside each metric value, yet still determine the type of
 * each metric.
 */
public class MetricArrayDeserializer extends ValueDeserializer<Object[]> {
	@Override
	public Object[] deserialize(JsonParser p, DeserializationContext context) {
		// Reads the whole array as a tree first, so each element can be inspected by node kind
		// before a value type is chosen.
		ArrayNode deserialized = p.readValueAsTree();

		Object[] metrics = new Object[deserialized.size()];
		for (int i = 0; i < deserialized.size(); i++) {
			JsonNode elementNode = deserialized.get(i);
			// Each slot keeps its position, so index i still matches schema entry i; a JSON null
			// stays null in the array.
			metrics[i] = MetricValueDeserializer.getMetricValueFromJson(context, elementNode);
		}
		return metrics;
	}
}
