// Stand-in for Shibboleth shared (not served by any registry): performs no SAML processing.
package net.shibboleth.shared.resolver;

/**
 * Something could not be resolved.
 */
public class ResolverException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public ResolverException(String message) {
		super(message);
	}
}
