// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * The single sign-on role of a service provider.
 */
public interface SPSSODescriptor extends SSODescriptor {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "SPSSODescriptor", SAMLConstants.SAML20MD_PREFIX);

	/**
	 * Sets whether the authentication requests of this provider are signed.
	 */
	void setAuthnRequestsSigned(Boolean authnRequestsSigned);

	/**
	 * Sets whether this provider wants signed assertions.
	 */
	void setWantAssertionsSigned(Boolean wantAssertionsSigned);

	/**
	 * Returns the live list of endpoints that accept assertions.
	 */
	List<AssertionConsumerService> getAssertionConsumerServices();
}
