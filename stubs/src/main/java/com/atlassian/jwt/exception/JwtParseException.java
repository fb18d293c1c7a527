// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.exception;

/**
 * The JWT could not be parsed.
 */
public class JwtParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public JwtParseException(String message) {
		super(message);
	}

	/**
	 * Creates the exception for the given cause.
	 */
	public JwtParseException(Exception cause) {
		super(cause);
	}
}
