// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.metadata;

import java.util.List;

/**
 * A single sign-on role.
 */
public interface SSODescriptor extends RoleDescriptor {

	/**
	 * Returns the live list of supported name ID formats.
	 */
	List<NameIDFormat> getNameIDFormats();
}
