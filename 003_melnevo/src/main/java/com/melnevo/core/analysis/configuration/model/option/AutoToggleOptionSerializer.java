/*
 * Writes an AutoToggleOption as a bare JSON string holding its state name, such as "AUTOMATIC".
 * This is the same name AutoToggleOption.fromName accepts when the value is read back from an
 * option string.
 */
package com.melnevo.core.analysis.configuration.model.option;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/** Serializes an {@link AutoToggleOption} into a string. */
public class AutoToggleOptionSerializer extends StdSerializer<AutoToggleOption> {

	public AutoToggleOptionSerializer() {
		this(null);
	}

	public AutoToggleOptionSerializer(Class<AutoToggleOption> type) {
		super(type);
	}

	@Override
	public void serialize(AutoToggleOption autoToggleOption, JsonGenerator jsonGenerator,
						  SerializationContext serializerProvider) {
		jsonGenerator.writeString(autoToggleOption.name());
	}
}
