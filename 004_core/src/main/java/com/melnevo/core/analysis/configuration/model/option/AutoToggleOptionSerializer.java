/*
 * Jackson serializer that writes an AutoToggleOption as a plain JSON string holding its state
 * name, such as "AUTOMATIC".
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class AutoToggleOptionSerializer extends StdSerializer<AutoToggleOption> {
	private static final long serialVersionUID = 1L;

	public AutoToggleOptionSerializer() {
		// The no-argument constructor lets Jackson create the serializer from the @JsonSerialize
		// annotation, and passes null as the handled type.
		this(null);
	}

	public AutoToggleOptionSerializer(Class<AutoToggleOption> t) {
		super(t);
	}

	@Override
	public void serialize(AutoToggleOption autoToggleOption, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException {
		jsonGenerator.writeString(autoToggleOption.name());
	}
}
