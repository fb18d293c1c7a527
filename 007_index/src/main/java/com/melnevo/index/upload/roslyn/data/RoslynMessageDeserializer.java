/*
 * Lets the message field be given either as a bare JSON string or as an object. The value is read
 * as a tree so its kind can be checked before binding. The object form is bound with the default
 * bean mapping, because the custom deserializer is attached to RoslynResult's field, not to the
 * RoslynMessage class.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Custom deserializer for RoslynMessage that handles both string and object JSON representations.
 */
public class RoslynMessageDeserializer extends JsonDeserializer<RoslynMessage> {

	@Override
	public RoslynMessage deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
		JsonNode node = p.readValueAsTree();

		if (node.isTextual()) {
			// Simple string message
			RoslynMessage message = new RoslynMessage();
			// Only text is set here, so markdown and arguments stay null for the string form.
			message.setText(node.textValue());
			return message;
		} else if (node.isObject()) {
			// Structured message object
			return p.getCodec().treeToValue(node, RoslynMessage.class);
		} else {
			// Arrays, numbers and booleans end here, and the whole parse fails rather than the
			// field being skipped.
			throw new JsonParseException(p,
					"Expected string or object for message field, got: " + node.getNodeType());
		}
	}
}
