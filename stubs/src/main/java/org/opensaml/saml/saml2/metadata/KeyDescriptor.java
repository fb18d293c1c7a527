// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;

/**
 * A key of an entity role.
 */
public interface KeyDescriptor extends SAMLObject {

	/**
	 * The name of the element.
	 */
	QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20MD_NS, "KeyDescriptor", SAMLConstants.SAML20MD_PREFIX);

	/**
	 * Returns what the key is used for, or null if unspecified.
	 */
	UsageType getUse();

	/**
	 * Sets what the key is used for.
	 */
	void setUse(UsageType use);

	/**
	 * Returns the key information.
	 */
	KeyInfo getKeyInfo();

	/**
	 * Sets the key information.
	 */
	void setKeyInfo(KeyInfo keyInfo);
}
