// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtVerificationException;

import java.util.Map;

/**
 * Reads and verifies JWTs of one issuer.
 */
public interface JwtReader {

	/**
	 * Parses the given JWT, verifies its signature and lifetime and checks each required claim with its verifier.
	 */
	Jwt readAndVerify(String jwt, Map<String, ? extends JwtClaimVerifier> requiredClaims)
			throws JwtParseException, JwtVerificationException;
}
