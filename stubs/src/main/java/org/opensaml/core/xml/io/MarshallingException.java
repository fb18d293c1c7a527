// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml.io;

/**
 * A SAML object could not be written to XML.
 */
public class MarshallingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public MarshallingException(String message) {
		super(message);
	}
}
