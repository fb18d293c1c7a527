// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml.io;

/**
 * A SAML object could not be read from XML.
 */
public class UnmarshallingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public UnmarshallingException(String message) {
		super(message);
	}
}
