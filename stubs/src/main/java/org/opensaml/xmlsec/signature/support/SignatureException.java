// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.signature.support;

/**
 * A signature could not be validated.
 */
public class SignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public SignatureException(String message) {
		super(message);
	}
}
