/*
 * Reads a JSON array as a tree and converts each element with
 * MetricValueDeserializer.getMetricValueFromJson, keeping element order in the returned Object
 * array.
 */
package com.melnevo.core.metrics.directory;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;

/** Deserializes a JSON array of metric values. */
public class MetricArrayDeserializer extends JsonDeserializer<Object[]> {

	@Override
	public Object[] deserialize(JsonParser p, DeserializationContext context) throws IOException {
		// The whole array is read first so its size is known before allocating; an empty JSON
		// array yields a zero-length array.
		ArrayNode deserialized = p.readValueAsTree();
		Object[] metrics = new Object[deserialized.size()];
		for (int i = 0; i < deserialized.size(); i++) {
			JsonNode elementNode = deserialized.get(i);
			// The parser is passed along with the element node.
			metrics[i] = MetricValueDeserializer.getMetricValueFromJson(p, elementNode);
		}
		return metrics;
	}
}
