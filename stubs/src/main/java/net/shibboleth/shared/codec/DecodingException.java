// Stand-in for Shibboleth shared (not served by any registry): performs no SAML processing.
package net.shibboleth.shared.codec;

/**
 * Data could not be decoded.
 */
public class DecodingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message and cause.
	 */
	public DecodingException(String message, Throwable cause) {
		super(message, cause);
	}
}
