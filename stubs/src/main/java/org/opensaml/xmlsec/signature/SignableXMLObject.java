// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.signature;

import org.opensaml.core.xml.XMLObject;

/**
 * An element that can carry an XML signature.
 */
public interface SignableXMLObject extends XMLObject {

	/**
	 * Returns the signature of this element, or null if it is not signed.
	 */
	Signature getSignature();
}
