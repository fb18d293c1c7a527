// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.saml2.encryption;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.EncryptedAttribute;
import org.opensaml.saml.saml2.core.EncryptedID;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;

/**
 * Decrypts encrypted SAML elements. This stand-in does no cryptography, so every decryption fails with a
 * {@link DecryptionException}.
 */
public class Decrypter {

	private final KeyInfoCredentialResolver dataKeyResolver;

	private final KeyInfoCredentialResolver keyEncryptionKeyResolver;

	private final EncryptedKeyResolver encryptedKeyResolver;

	private boolean rootInNewDocument;

	/**
	 * Creates the decrypter from the resolvers of the data key, of the key encryption key and of the encrypted key.
	 */
	public Decrypter(KeyInfoCredentialResolver dataKeyResolver, KeyInfoCredentialResolver keyEncryptionKeyResolver,
			EncryptedKeyResolver encryptedKeyResolver) {
		this.dataKeyResolver = dataKeyResolver;
		this.keyEncryptionKeyResolver = keyEncryptionKeyResolver;
		this.encryptedKeyResolver = encryptedKeyResolver;
	}

	/**
	 * Sets whether each decrypted element becomes the root of a new document.
	 */
	public void setRootInNewDocument(boolean rootInNewDocument) {
		this.rootInNewDocument = rootInNewDocument;
	}

	/**
	 * Decrypts the given assertion.
	 */
	public Assertion decrypt(EncryptedAssertion encryptedAssertion) throws DecryptionException {
		throw notAvailable("assertion");
	}

	/**
	 * Decrypts the given attribute.
	 */
	public Attribute decrypt(EncryptedAttribute encryptedAttribute) throws DecryptionException {
		throw notAvailable("attribute");
	}

	/**
	 * Decrypts the given identifier.
	 */
	public SAMLObject decrypt(EncryptedID encryptedId) throws DecryptionException {
		throw notAvailable("identifier");
	}

	private static DecryptionException notAvailable(String element) {
		return new DecryptionException("Unable to decrypt the encrypted " + element + ": decryption is not available");
	}
}
