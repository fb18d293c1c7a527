// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.core.xml.schema;

import org.opensaml.core.xml.XMLObject;

/**
 * An element with string content.
 */
public interface XSString extends XMLObject {

	/**
	 * Returns the string content.
	 */
	String getValue();
}
