// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtVerificationException;

/**
 * Checks the value of one required claim of a JWT.
 */
public interface JwtClaimVerifier {

	/**
	 * Checks the given claim value and throws if it is not acceptable.
	 */
	void verify(Object claim) throws JwtVerificationException, JwtParseException;
}
