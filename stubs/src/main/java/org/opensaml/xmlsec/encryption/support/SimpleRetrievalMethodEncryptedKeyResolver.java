// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.encryption.support;

/**
 * Finds encrypted keys referenced by a retrieval method in the key info of encrypted data.
 */
public class SimpleRetrievalMethodEncryptedKeyResolver implements EncryptedKeyResolver {
}
