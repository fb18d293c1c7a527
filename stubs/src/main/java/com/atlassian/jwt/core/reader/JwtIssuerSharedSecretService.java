// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/**
 * Provides the shared secrets that issuers sign their tokens with.
 */
public interface JwtIssuerSharedSecretService {

	/**
	 * Returns the shared secret of the given issuer, or null if it has none.
	 */
	String getSharedSecret(String issuer) throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException;
}
