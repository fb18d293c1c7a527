// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import java.util.List;

import org.opensaml.saml.common.SAMLObject;

/**
 * A role of an entity.
 */
public interface RoleDescriptor extends SAMLObject {

	/**
	 * Returns the live list of protocols the role supports.
	 */
	List<String> getSupportedProtocols();

	/**
	 * Returns whether the role supports the given protocol.
	 */
	default boolean isSupportedProtocol(String protocol) {
		return getSupportedProtocols().contains(protocol);
	}

	/**
	 * Adds a protocol the role supports.
	 */
	default void addSupportedProtocol(String protocol) {
		getSupportedProtocols().add(protocol);
	}

	/**
	 * Returns the live list of keys of the role.
	 */
	List<KeyDescriptor> getKeyDescriptors();
}
