// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import org.opensaml.saml.common.SAMLObject;

/**
 * A statement that the subject was authenticated.
 */
public interface AuthnStatement extends SAMLObject {
}
