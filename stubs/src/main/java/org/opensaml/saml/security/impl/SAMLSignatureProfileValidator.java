// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.saml.security.impl;

import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;

/**
 * Checks that a signature conforms to the SAML signature profile. This stand-in cannot inspect signatures, so the
 * check fails with a {@link SignatureException}.
 */
public class SAMLSignatureProfileValidator {

	/**
	 * Checks the given signature against the SAML signature profile.
	 */
	public void validate(Signature signature) throws SignatureException {
		throw new SignatureException("Unable to check the signature against the SAML signature profile: "
				+ "signature inspection is not available");
	}
}
