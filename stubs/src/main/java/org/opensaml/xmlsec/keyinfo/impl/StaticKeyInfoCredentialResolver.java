// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.keyinfo.impl;

import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;

/**
 * Resolves always to the given credential, whatever the key information.
 */
public class StaticKeyInfoCredentialResolver implements KeyInfoCredentialResolver {

	private final Credential credential;

	/**
	 * Creates the resolver for the given credential.
	 */
	public StaticKeyInfoCredentialResolver(Credential credential) {
		this.credential = credential;
	}
}
