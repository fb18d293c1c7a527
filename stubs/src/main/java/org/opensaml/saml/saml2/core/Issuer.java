// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * The issuer of a SAML message or assertion.
 */
public interface Issuer extends NameIDType {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "Issuer", SAMLConstants.SAML20_PREFIX);
}
