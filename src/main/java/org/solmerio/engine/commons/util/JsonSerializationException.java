package org.solmerio.engine.commons.util;

import org.solmerio.engine.core.core.SolmeRioException;

/** Signals that an object could not be serialized to JSON or JSON could not be deserialized. */
public class JsonSerializationException extends SolmeRioException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JsonSerializationException(String message) {
		super(message);
	}

	/** Constructor. */
	public JsonSerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
