// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/**
 * Creates the reader that fits the issuer of a JWT.
 */
public interface JwtReaderFactory {

	/**
	 * Returns a reader that verifies tokens of the issuer named in the given JWT.
	 */
	JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException;
}
