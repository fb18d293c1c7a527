// Stand-in for OpenSAML 5 (not served by any registry): performs no SAML processing.
package org.opensaml.xmlsec.config.impl;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import org.opensaml.core.config.InitializationException;

/**
 * Checks that the Java cryptography providers support what XML Encryption requires.
 */
public class JavaCryptoValidationInitializer {

	/**
	 * Fails if the configured providers lack the AES cipher or the ISO10126 padding.
	 */
	public void init() throws InitializationException {
		try {
			Cipher.getInstance("AES/CBC/ISO10126Padding");
		} catch (GeneralSecurityException e) {
			throw new InitializationException("The Java cryptography providers do not support the 'AES' cipher or "
					+ "the 'ISO10126Padding' padding scheme required for XML Encryption", e);
		}
	}
}
