package com.melnevo.core.authenticate.saml;

import jakarta.ws.rs.BadRequestException;

/**
 * Thrown when an incoming SAML response is rejected by validation steps such as {@link SamlResponseValidator}.
 */
public class SamlResponseValidationException extends BadRequestException {

	/** Serialization UID. */
	private static final long serialVersionUID = 1L;

	/** Creates the exception with the given message. */
	public SamlResponseValidationException(String message) {
		// Extends BadRequestException, so a rejected response is reported to the client as a bad
		// request.
		super(message);
	}
}
