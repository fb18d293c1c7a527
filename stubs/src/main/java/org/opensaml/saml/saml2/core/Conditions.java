// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.time.Instant;
import java.util.List;

import org.opensaml.saml.common.SAMLObject;

/**
 * The conditions of an assertion.
 */
public interface Conditions extends SAMLObject {

	/**
	 * Returns the time before which the assertion is not valid, or null.
	 */
	Instant getNotBefore();

	/**
	 * Returns the time from which on the assertion is no longer valid, or null.
	 */
	Instant getNotOnOrAfter();

	/**
	 * Returns all conditions.
	 */
	List<Condition> getConditions();

	/**
	 * Returns the audience restrictions.
	 */
	List<AudienceRestriction> getAudienceRestrictions();
}
