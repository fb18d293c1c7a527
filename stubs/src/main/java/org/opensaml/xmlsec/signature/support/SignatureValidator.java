// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.signature.support;

import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.signature.Signature;

/**
 * Validates XML signatures cryptographically. This stand-in does no cryptography, so validation fails with a
 * {@link SignatureException}.
 */
public final class SignatureValidator {

	private SignatureValidator() {
		// static access only
	}

	/**
	 * Validates the given signature with the key of the given credential.
	 */
	public static void validate(Signature signature, Credential credential) throws SignatureException {
		throw new SignatureException("Unable to validate the signature: signature validation is not available");
	}
}
