// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import org.opensaml.saml.common.SAMLObject;

/**
 * The status of a response.
 */
public interface Status extends SAMLObject {

	/**
	 * Returns the status code.
	 */
	StatusCode getStatusCode();

	/**
	 * Returns the status message, or null.
	 */
	StatusMessage getStatusMessage();
}
