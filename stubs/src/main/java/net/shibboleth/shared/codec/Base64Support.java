// Stand-in for Shibboleth shared (not served by any registry): performs no SAML processing.
package net.shibboleth.shared.codec;

import java.util.Base64;

/**
 * Base64 decoding.
 */
public final class Base64Support {

	private Base64Support() {
		// static helpers only
	}

	/**
	 * Decodes the given Base64 text; line breaks in it are ignored.
	 */
	public static byte[] decode(String data) throws DecodingException {
		try {
			return Base64.getMimeDecoder().decode(data);
		} catch (IllegalArgumentException e) {
			throw new DecodingException("Unable to Base64 decode data", e);
		}
	}
}
