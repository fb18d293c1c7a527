// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import org.opensaml.saml.common.SAMLObject;

/**
 * An endpoint of an identity provider that accepts authentication requests.
 */
public interface SingleSignOnService extends SAMLObject {

	/**
	 * Returns the binding of the endpoint.
	 */
	String getBinding();

	/**
	 * Returns the URL of the endpoint.
	 */
	String getLocation();
}
