// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.encryption.support;

/**
 * Finds encrypted keys referenced by a key info reference in the key info of encrypted data.
 */
public class SimpleKeyInfoReferenceEncryptedKeyResolver implements EncryptedKeyResolver {
}
