// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.encryption.support;

import java.util.List;

/**
 * Tries the given resolvers in order for the encrypted keys of encrypted data.
 */
public class ChainingEncryptedKeyResolver implements EncryptedKeyResolver {

	private final List<EncryptedKeyResolver> resolvers;

	/**
	 * Creates the resolver from the resolvers to try, in order.
	 */
	public ChainingEncryptedKeyResolver(List<EncryptedKeyResolver> resolvers) {
		this.resolvers = List.copyOf(resolvers);
	}
}
