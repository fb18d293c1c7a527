// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.core;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtParseException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

import java.text.ParseException;

/**
 * Parses a signed JWT without verifying its signature.
 */
public class SimpleJwtParser {

	/**
	 * Parses the given compact serialized JWT and returns its payload, which must be a JSON object.
	 */
	public Jwt parse(String jwt) throws JwtParseException {
		Payload payload;
		try {
			payload = JWSObject.parse(jwt).getPayload();
		} catch (ParseException e) {
			throw new JwtParseException(e);
		}
		if (payload.toJSONObject() == null) {
			throw new JwtParseException("The JWT payload is not a JSON object");
		}
		return payload::toString;
	}
}
