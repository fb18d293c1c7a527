package com.melnevo.core.analysis.configuration;

import java.io.Serial;

/**
 * Exception thrown when the configuration of a connector is invalid, e.g. because an option is missing or the
 * configured system cannot be reached. The message is meant to be shown to the user.
 */
public class ConnectorValidationException extends ProjectConfigurationException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConnectorValidationException(String message) {
		super(message);
	}

	/** Constructor taking the message from the cause. */
	public ConnectorValidationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	/** Constructor. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
