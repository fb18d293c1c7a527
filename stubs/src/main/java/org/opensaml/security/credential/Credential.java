// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.security.credential;

/**
 * Key material of an entity.
 */
public interface Credential {

	/**
	 * Returns the ID of the entity the credential belongs to, or null.
	 */
	String getEntityId();
}
