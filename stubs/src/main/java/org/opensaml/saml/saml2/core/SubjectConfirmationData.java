// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.time.Instant;

import org.opensaml.saml.common.SAMLObject;

/**
 * Data that constrains a subject confirmation.
 */
public interface SubjectConfirmationData extends SAMLObject {

	/**
	 * Returns the ID of the request this confirmation answers, or null.
	 */
	String getInResponseTo();

	/**
	 * Returns the URL the assertion is addressed to, or null.
	 */
	String getRecipient();

	/**
	 * Returns the time from which on the subject can no longer be confirmed, or null.
	 */
	Instant getNotOnOrAfter();
}
