// Stand-in for Shibboleth shared (not served by any registry): performs no SAML processing.
package net.shibboleth.shared.xml;

/**
 * XML could not be parsed.
 */
public class XMLParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message and cause.
	 */
	public XMLParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
