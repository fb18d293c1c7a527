// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.signature;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * X.509 data of a key info.
 */
public interface X509Data extends XMLObject {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.XMLSIG_NS, "X509Data", SAMLConstants.XMLSIG_PREFIX);

	/**
	 * Returns the live list of certificates.
	 */
	List<X509Certificate> getX509Certificates();
}
