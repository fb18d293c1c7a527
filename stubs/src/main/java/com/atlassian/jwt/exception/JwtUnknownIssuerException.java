// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.exception;

/**
 * The issuer of a JWT is not accepted.
 */
public class JwtUnknownIssuerException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception for the given issuer.
	 */
	public JwtUnknownIssuerException(String issuer) {
		super("Unknown JWT issuer: " + issuer);
	}
}
