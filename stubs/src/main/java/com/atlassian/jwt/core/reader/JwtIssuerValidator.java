// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.core.reader;

/**
 * Decides whether tokens of an issuer are accepted.
 */
public interface JwtIssuerValidator {

	/**
	 * Returns whether the given issuer is known and its tokens may be verified.
	 */
	boolean isValid(String issuer);
}
