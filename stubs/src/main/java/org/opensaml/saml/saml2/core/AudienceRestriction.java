// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import java.util.List;

/**
 * Restricts an assertion to the named audiences.
 */
public interface AudienceRestriction extends Condition {

	/**
	 * Returns the audiences.
	 */
	List<Audience> getAudiences();
}
