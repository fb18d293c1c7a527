package com.melnevo.core.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;

/** Various utility methods regarding Melnevo licenses. */
public class LicenseUtil {

	/** The algorithm used for the secure random generator. */
	private static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

	/** The algorithm used to produce the signature. */
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	/** The algorithm used for the key factory and key pair generator. */
	private static final String KEY_FACTORY_ALGORITHM = "DSA";

	/** Returns the external signature algorithm. */
	public static Signature createSignature() throws NoSuchAlgorithmException {
		// Verifying and signing must use the same algorithm, SHA1withDSA, matching the DSA keys
		// from createKeyFactory.
		return Signature.getInstance(SIGNATURE_ALGORITHM);
	}

	/** Returns the external key factory. */
	public static KeyFactory createKeyFactory() throws NoSuchAlgorithmException {
		return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/** Returns the external random algorithm. */
	public static SecureRandom getSecureRandomAlgorithm() throws NoSuchAlgorithmException {
		// Throws NoSuchAlgorithmException if the runtime has no SHA1PRNG provider.
		return SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
	}

	/** Returns the external key pair algorithm. */
	public static KeyPairGenerator getKeyPairAlgorithm() throws NoSuchAlgorithmException {
		return KeyPairGenerator.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/**
	 * Writes the given license to the given file.
	 */
	public static void writeLicenseToFile(License license, File licenseFile) throws IOException {
		// Creates or truncates the file; the stream is closed even if writing fails.
		try (FileOutputStream fos = new FileOutputStream(licenseFile)) {
			license.write(fos);
		}
	}
}
