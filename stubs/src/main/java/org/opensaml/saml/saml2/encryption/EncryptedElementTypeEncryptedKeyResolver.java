// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.encryption;

import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;

/**
 * Finds encrypted keys placed next to the encrypted data in a SAML encrypted element.
 */
public class EncryptedElementTypeEncryptedKeyResolver implements EncryptedKeyResolver {
}
