package org.solmerio.engine.commons.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Serializer for password fields: the password itself is never written to JSON, the field is written as
 * <code>null</code> instead and counts as empty, so it is left out entirely where empty values are excluded.
 */
public class PasswordSerializer extends StdSerializer<String> {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PasswordSerializer() {
		super(String.class);
	}

	/** {@inheritDoc} */
	@Override
	public void serialize(String password, JsonGenerator generator, SerializerProvider provider) throws IOException {
		generator.writeNull();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty(SerializerProvider provider, String password) {
		return true;
	}
}
