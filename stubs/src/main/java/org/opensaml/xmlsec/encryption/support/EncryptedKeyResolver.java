// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.encryption.support;

/**
 * Finds the encrypted keys of encrypted data.
 */
public interface EncryptedKeyResolver {
}
