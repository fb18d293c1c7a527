package com.melnevo.core.authenticate.base;

/**
 * Generic exception class to thrown exceptions when searching for a {@link User},
 * {@link UserGroup} or an authentication tool group fails because the entity
 * cannot be found.
 * <p>
 * Provides an understandable error message (in user presentable form) to be
 * handled by the backend services and presented to the administrator.
 * </p>
 * <p>
 * To be thrown by IAuthenticationToolProvider during authentication-tool-specific
 * strategies.
 */
public class AuthenticationEntityNotFoundException extends AuthenticationToolException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public AuthenticationEntityNotFoundException(String errorMessage) {
		// The message is meant to be shown to the administrator as it stands.
		super(errorMessage);
	}

	/**
	 * Constructor.
	 */
	public AuthenticationEntityNotFoundException(String errorMessage, Throwable cause) {
		// The cause is kept for logging while the message stays user-presentable.
		super(errorMessage, cause);
	}

}
