package org.solmerio.engine.commons.util;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Serializer for password fields: the password itself is never written to JSON, the field is written as
 * <code>null</code> instead and counts as empty, so it is left out entirely where empty values are excluded.
 */
public class PasswordSerializer extends StdSerializer<String> {

	/** Constructor. */
	public PasswordSerializer() {
		super(String.class);
	}

	/** {@inheritDoc} */
	@Override
	public void serialize(String password, JsonGenerator generator, SerializationContext context) {
		generator.writeNull();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty(SerializationContext context, String password) {
		return true;
	}
}
