// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml;

import org.w3c.dom.Element;

/**
 * An XML element of a SAML message.
 */
public interface XMLObject {

	/**
	 * Returns the DOM element this object was read from or written to, or null if there is none.
	 */
	Element getDOM();
}
