// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml;

import javax.xml.namespace.QName;

/**
 * Creates SAML objects of one type.
 *
 * @param <T> the type of the created objects
 */
public interface XMLObjectBuilder<T extends XMLObject> {

	/**
	 * Creates an empty object for the given element.
	 */
	T buildObject(QName elementName);
}
