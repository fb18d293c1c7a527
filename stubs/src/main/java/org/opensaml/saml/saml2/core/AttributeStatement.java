// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.util.List;

import org.opensaml.saml.common.SAMLObject;

/**
 * A statement of attributes of the subject.
 */
public interface AttributeStatement extends SAMLObject {

	/**
	 * Returns the plain attributes.
	 */
	List<Attribute> getAttributes();

	/**
	 * Returns the encrypted attributes.
	 */
	List<EncryptedAttribute> getEncryptedAttributes();
}
