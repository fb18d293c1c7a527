// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import java.util.List;

/**
 * The single sign-on role of an identity provider.
 */
public interface IDPSSODescriptor extends SSODescriptor {

	/**
	 * Returns the endpoints that accept authentication requests.
	 */
	List<SingleSignOnService> getSingleSignOnServices();
}
