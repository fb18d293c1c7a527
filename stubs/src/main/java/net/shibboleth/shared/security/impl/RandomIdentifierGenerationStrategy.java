// Stand-in for Shibboleth shared (not served by any registry): performs no SAML processing.
package net.shibboleth.shared.security.impl;

import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Generates random identifiers from a secure random source.
 */
public class RandomIdentifierGenerationStrategy {

	/** Number of random bytes in an identifier. */
	private static final int IDENTIFIER_SIZE = 16;

	private final SecureRandom random = new SecureRandom();

	/**
	 * Returns a new random identifier: 16 random bytes in hex, prefixed with "_" so that it is a valid XML ID.
	 */
	public String generateIdentifier() {
		byte[] bytes = new byte[IDENTIFIER_SIZE];
		random.nextBytes(bytes);
		return "_" + HexFormat.of().formatHex(bytes);
	}
}
