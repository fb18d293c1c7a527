package com.melnevo.core.authenticate.base;

/**
 * Extension of AuthenticationToolException for a specific subset of errors, indicating, that the error is not a server
 * error, but rather caused by incorrect input. A central (generic) error handler at the REST API can recognise this
 * specific exception case and nicely propagate its message to the client.
 */
public class AuthenticationToolClientException extends AuthenticationToolException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolClientException(String errorMessage) {
		// Only a message constructor exists, so client errors carry no cause.
		super(errorMessage);
	}
}
