// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.saml.common.SAMLObject;

/**
 * An intended audience of an assertion.
 */
public interface Audience extends SAMLObject, XSURI {
}
