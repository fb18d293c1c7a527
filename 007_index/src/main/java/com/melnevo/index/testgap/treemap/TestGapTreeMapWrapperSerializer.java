/*
 * Jackson serializer for TestGapTreeMapWrapper that emits the JSON text built by the wrapper's own
 * serializeToJson as a raw value instead of serializing fields through Jackson.
 */
package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Used for serializing {@link TestGapTreeMapWrapper} by writing its raw JSON representation.
 */
public class TestGapTreeMapWrapperSerializer extends StdSerializer<TestGapTreeMapWrapper> {

	/** Serialization version id. */
	private static final long serialVersionUID = 1L;

	public TestGapTreeMapWrapperSerializer() {
		this(null);
	}

	public TestGapTreeMapWrapperSerializer(Class<TestGapTreeMapWrapper> t) {
		super(t);
	}

	@Override
	public void serialize(TestGapTreeMapWrapper value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException {

		// Raw values are inserted unchecked and unescaped, so the string must already be complete,
		// well-formed JSON.
		jgen.writeRawValue(value.serializeToJson());

	}
}
