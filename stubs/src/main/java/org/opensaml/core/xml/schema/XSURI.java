// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml.schema;

import org.opensaml.core.xml.XMLObject;

/**
 * An element with URI content.
 */
public interface XSURI extends XMLObject {

	/**
	 * Returns the URI content.
	 */
	String getURI();

	/**
	 * Sets the URI content.
	 */
	void setURI(String uri);
}
