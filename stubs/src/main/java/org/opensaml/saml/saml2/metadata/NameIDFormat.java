// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * A name ID format supported by an entity.
 */
public interface NameIDFormat extends SAMLObject, XSURI {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "NameIDFormat", SAMLConstants.SAML20MD_PREFIX);
}
