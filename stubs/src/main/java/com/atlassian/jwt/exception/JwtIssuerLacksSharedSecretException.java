// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.exception;

/**
 * The issuer of a JWT has no shared secret to verify the token with.
 */
public class JwtIssuerLacksSharedSecretException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception for the given issuer.
	 */
	public JwtIssuerLacksSharedSecretException(String issuer) {
		super("JWT issuer has no shared secret: " + issuer);
	}
}
