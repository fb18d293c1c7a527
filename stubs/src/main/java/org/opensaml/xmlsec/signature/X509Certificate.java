// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.signature;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * A Base64 encoded X.509 certificate.
 */
public interface X509Certificate extends XMLObject {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.XMLSIG_NS, "X509Certificate", SAMLConstants.XMLSIG_PREFIX);

	/**
	 * Returns the Base64 encoded certificate.
	 */
	String getValue();

	/**
	 * Sets the Base64 encoded certificate.
	 */
	void setValue(String value);
}
