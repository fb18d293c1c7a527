// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.signature;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * Information about a key.
 */
public interface KeyInfo extends XMLObject {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.XMLSIG_NS, "KeyInfo", SAMLConstants.XMLSIG_PREFIX);

	/**
	 * Returns the live list of X.509 data.
	 */
	List<X509Data> getX509Datas();
}
