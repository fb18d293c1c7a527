// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.util.List;

import org.opensaml.saml.common.SAMLObject;

/**
 * The subject of an assertion.
 */
public interface Subject extends SAMLObject {

	/**
	 * Returns the plain name ID, or null.
	 */
	NameID getNameID();

	/**
	 * Returns the encrypted name ID, or null.
	 */
	EncryptedID getEncryptedID();

	/**
	 * Returns the subject confirmations.
	 */
	List<SubjectConfirmation> getSubjectConfirmations();
}
