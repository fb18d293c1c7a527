package com.melnevo.core.license;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;

/**
 * Utility class providing wrapper methods for generating and validating a
 * {@link License} within Melnevo.
 */
public class LicenseUtil {

	/**
	 * The secure random algorithm used to create the {@link SecureRandom} seed
	 * used to generate the key and signature.
	 */
	private static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

	/** The signature algorithm used to generate the license signature. */
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	/**
	 * The key factory algorithm used to read and write keys to their textual
	 * representation.
	 */
	private static final String KEY_FACTORY_ALGORITHM = "DSA";

	/**
	 * Returns a new {@link Signature} with which we can sign the contents of
	 * the license.
	 */
	public static Signature createSignature() throws NoSuchAlgorithmException {
		// Signing and verifying must use the same algorithm; changing this constant invalidates
		// every signature made with the old one.
		return java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
	}

	/**
	 * Returns a new {@link KeyFactory} for reading and writing
	 * {@link java.security.Key}s to their textual representations within the
	 * {@link License}.
	 */
	public static KeyFactory createKeyFactory() throws NoSuchAlgorithmException {
		// Keys written with this factory can only be read back by a factory of the same algorithm,
		// so the textual key format depends on this constant.
		return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/**
	 * Returns the {@link SecureRandom} seed needed for generating the
	 * signature's key randomly.
	 */
	public static SecureRandom getSecureRandomAlgorithm() throws NoSuchAlgorithmException {
		// A new instance is returned on each call; it is seeded by the provider unless the caller
		// seeds it.
		return SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
	}

	/**
	 * Returns the {@link KeyPairGenerator} that generates the public and
	 * private key used for the signature.
	 */
	public static KeyPairGenerator getKeyPairAlgorithm() throws NoSuchAlgorithmException {
		// The key pair generator uses the same algorithm as the key factory so generated keys can
		// be encoded and decoded by it.
		return KeyPairGenerator.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/**
	 * Writes a {@link License} to a {@link File}.
	 */
	public static void writeLicenseToFile(License license, File licenseFile) throws IOException {
		// Written as UTF-8 to match the UTF-8 readers used when loading license files.
		try (FileWriter writer = new FileWriter(licenseFile, StandardCharsets.UTF_8)) {
			license.write(writer);
		}
	}

}
