package org.solmerio.engine.core.configuration;

import java.io.Serial;

/**
 * Exception thrown when a configuration is invalid.
 */
public class ConfigurationException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
