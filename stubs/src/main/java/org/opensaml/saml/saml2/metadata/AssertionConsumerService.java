// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * An endpoint of a service provider that accepts assertions.
 */
public interface AssertionConsumerService extends SAMLObject {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "AssertionConsumerService",
			SAMLConstants.SAML20MD_PREFIX);

	/**
	 * Sets the index of the endpoint.
	 */
	void setIndex(Integer index);

	/**
	 * Sets the binding of the endpoint.
	 */
	void setBinding(String binding);

	/**
	 * Sets the URL of the endpoint.
	 */
	void setLocation(String location);

	/**
	 * Sets whether this is the default endpoint.
	 */
	void setIsDefault(Boolean isDefault);
}
