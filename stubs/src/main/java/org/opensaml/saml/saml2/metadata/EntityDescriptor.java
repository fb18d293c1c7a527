// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import java.util.List;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

/**
 * The metadata of an entity (identity or service provider).
 */
public interface EntityDescriptor extends SAMLObject {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "EntityDescriptor", SAMLConstants.SAML20MD_PREFIX);

	/**
	 * Returns the entity ID.
	 */
	String getEntityID();

	/**
	 * Sets the entity ID.
	 */
	void setEntityID(String entityID);

	/**
	 * Returns the live list of roles of the entity.
	 */
	List<RoleDescriptor> getRoleDescriptors();

	/**
	 * Returns the first identity provider role that supports the given protocol, or null.
	 */
	default IDPSSODescriptor getIDPSSODescriptor(String supportedProtocol) {
		return getRoleDescriptor(IDPSSODescriptor.class, supportedProtocol);
	}

	/**
	 * Returns the first service provider role that supports the given protocol, or null.
	 */
	default SPSSODescriptor getSPSSODescriptor(String supportedProtocol) {
		return getRoleDescriptor(SPSSODescriptor.class, supportedProtocol);
	}

	/**
	 * Returns the first role of the given type that supports the given protocol, or null.
	 */
	private <T extends RoleDescriptor> T getRoleDescriptor(Class<T> type, String supportedProtocol) {
		return getRoleDescriptors().stream().filter(type::isInstance).map(type::cast)
				.filter(descriptor -> descriptor.isSupportedProtocol(supportedProtocol)).findFirst().orElse(null);
	}
}
