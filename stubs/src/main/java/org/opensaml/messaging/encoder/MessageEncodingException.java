// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.messaging.encoder;

/**
 * A SAML message could not be encoded.
 */
public class MessageEncodingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public MessageEncodingException(String message) {
		super(message);
	}
}
