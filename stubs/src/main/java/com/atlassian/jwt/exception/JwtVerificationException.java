// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.exception;

/**
 * The JWT is well formed but failed verification.
 */
public class JwtVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public JwtVerificationException(String message) {
		super(message);
	}

	/**
	 * Creates the exception for the given cause.
	 */
	public JwtVerificationException(Exception cause) {
		super(cause);
	}
}
