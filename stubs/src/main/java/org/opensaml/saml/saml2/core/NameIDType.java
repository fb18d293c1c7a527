// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import org.opensaml.saml.common.SAMLObject;

/**
 * A SAML identifier with a string value.
 */
public interface NameIDType extends SAMLObject {

	/**
	 * Name ID format of a persistent identifier.
	 */
	String PERSISTENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";

	/**
	 * Name ID format of a transient identifier.
	 */
	String TRANSIENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";

	/**
	 * Returns the identifier.
	 */
	String getValue();

	/**
	 * Sets the identifier.
	 */
	void setValue(String value);
}
