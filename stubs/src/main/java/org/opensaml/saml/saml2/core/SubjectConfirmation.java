// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import org.opensaml.saml.common.SAMLObject;

/**
 * Information that confirms the subject.
 */
public interface SubjectConfirmation extends SAMLObject {

	/**
	 * Returns the confirmation method.
	 */
	String getMethod();

	/**
	 * Returns the confirmation data, or null.
	 */
	SubjectConfirmationData getSubjectConfirmationData();
}
