// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SAMLObject;

/**
 * A named attribute with values.
 */
public interface Attribute extends SAMLObject {

	/**
	 * Returns the name of the attribute.
	 */
	String getName();

	/**
	 * Returns the values of the attribute.
	 */
	List<XMLObject> getAttributeValues();
}
