// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml.io;

import org.opensaml.core.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes SAML objects to DOM.
 */
public interface Marshaller {

	/**
	 * Writes the given object as the root element of the given document.
	 */
	Element marshall(XMLObject xmlObject, Document document) throws MarshallingException;
}
