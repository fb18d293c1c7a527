package com.melnevo.core.authenticate.base;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Generic exception class to throw exceptions when importing a {@link User}, a
 * user group or an authentication tool group fails.
 * <p>
 * Provides an understandable error message (in user presentable form) to be
 * handled by the backend services and presented to the administrator.
 * </p>
 * <p>
 * To be thrown by IAuthenticationToolProvider during authentication-tool-specific
 * strategies.
 */
public class AuthenticationToolException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public AuthenticationToolException(String errorMessage) {
		// Subclasses rely on this message being user-presentable, since handlers show it to the
		// administrator.
		super(errorMessage);
	}

	/**
	 * Constructor.
	 */
	public AuthenticationToolException(String errorMessage, Throwable cause) {
		// The cause is passed on for logs, but only the message is meant for display.
		super(errorMessage, cause);
	}

}
