// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt;

/**
 * A parsed JSON Web Token.
 */
public interface Jwt {

	/**
	 * Returns the claims of the token as the JSON text of its payload.
	 */
	String getJsonPayload();
}
