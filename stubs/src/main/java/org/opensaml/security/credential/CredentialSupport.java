// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.security.credential;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.jspecify.annotations.Nullable;

/**
 * Creates credentials from keys.
 */
public final class CredentialSupport {

	private CredentialSupport() {
		// static helpers only
	}

	/**
	 * Creates a credential, without entity ID, from the given certificate and the optional private key.
	 */
	public static Credential getSimpleCredential(X509Certificate certificate, @Nullable PrivateKey privateKey) {
		return new SimpleCredential(certificate, certificate.getPublicKey(), privateKey);
	}

	/**
	 * Creates a credential, without entity ID, from the given public and private key.
	 */
	public static Credential getSimpleCredential(PublicKey publicKey, @Nullable PrivateKey privateKey) {
		return new SimpleCredential(null, publicKey, privateKey);
	}

	/** A credential made of keys only. */
	private record SimpleCredential(@Nullable X509Certificate certificate, PublicKey publicKey,
			@Nullable PrivateKey privateKey) implements Credential {

		/**
		 * Returns null: a credential made of keys only names no entity.
		 */
		@Override
		public @Nullable String getEntityId() {
			return null;
		}
	}
}
