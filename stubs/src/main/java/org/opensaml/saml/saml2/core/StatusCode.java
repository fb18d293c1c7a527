// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import org.opensaml.saml.common.SAMLObject;

/**
 * A status code, possibly with a nested, more specific code.
 */
public interface StatusCode extends SAMLObject {

	/**
	 * Returns the status code URI.
	 */
	String getValue();

	/**
	 * Returns the nested status code, or null.
	 */
	StatusCode getStatusCode();
}
