// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.core;

import org.opensaml.saml.common.SAMLObject;

/**
 * An encrypted assertion.
 */
public interface EncryptedAssertion extends SAMLObject {
}
