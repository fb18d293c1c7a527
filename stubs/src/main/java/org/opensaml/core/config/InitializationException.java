// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.config;

/**
 * The SAML library could not be initialized.
 */
public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message and cause.
	 */
	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
