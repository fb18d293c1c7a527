// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.encryption.support;

/**
 * An encrypted SAML element could not be decrypted.
 */
public class DecryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public DecryptionException(String message) {
		super(message);
	}

	/**
	 * Creates the exception with the given message and cause.
	 */
	public DecryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
