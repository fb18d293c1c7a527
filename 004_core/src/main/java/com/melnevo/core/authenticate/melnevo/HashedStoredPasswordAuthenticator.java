package com.melnevo.core.authenticate.melnevo;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Authenticator based on a hashed value of the password being stored as the
 * authentication string for the user.
 */
public class HashedStoredPasswordAuthenticator extends AuthenticatorBase {

	/** Authenticator name. */
	public static final String AUTHENTICATOR_NAME = "HashedStored";

	/**
	 * The digest used for hashing passwords. We use the {@link MessageDigest} only
	 * from one thread at a time, so a single instance is enough.
	 */
	private static MessageDigest digest;

	/** The separator between password and salt in the stored hash. */
	private static final String SALT_SEPARATOR = "_";

	/** The length of the salt in bytes (NOT characters in hex encoding). */
	public static final int SALT_LENGTH = 32;

	/** The salt generator. */
	private static Random saltGenerator;

	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_NAME;
	}

	@Override
	public boolean authenticate(User user, byte[] password, String authentication,
			ServerOptionIndex serverOptionIndex) {

		String[] authenticationParts = authentication.split(SALT_SEPARATOR);
		if (authenticationParts.length == 2) {
			// this is the new regime - current password hashes contain salts
			String hash = authenticationParts[0];
			String hashedPassword = getHashedPasswort(password, authenticationParts[1]);
			return hashesEqual(hash, hashedPassword);
		}
		// this is the old regime - the stored value does not contain salts
		return hashesEqual(authentication, hash(password, null));
	}

	/**
	 * Compares two hash strings in time independent of the position of the
	 * first difference.
	 */
	private static boolean hashesEqual(String expected, String actual) {
		return MessageDigest.isEqual(StringUtils.stringToBytes(expected), StringUtils.stringToBytes(actual));
	}

	/**
	 * Hashes the password with the given salt to a String representation using
	 * {@link #hash(byte[], String)}. Clears the password after usage.
	 */
	private static String getHashedPasswort(byte[] password, String salt) {
		// we hash the password byte array directly without conversion to
		// String,
		// we do not want the non-encrypted password to remain in memory as a
		// String instance that is only removed by Garbage Collection when
		// unused
		// long enough.
		final String hashedPassword = hash(password, salt);
		Arrays.fill(password, (byte) 0);
		return hashedPassword;
	}

	/**
	 * Hashes the given byte array using SHA so the actual password is not
	 * stored. This method is thread-safe.
	 */
	public static synchronized String hash(byte[] password, String salt) {
		if (digest == null) {
			try {
				digest = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException e) {
				// Since every Java should come with SHA-512 installed this is
				// very unlikely
				throw new AssertionError("Each Java should come with " + "SHA-512 installed!");
			}
		}
		digest.reset();
		digest.update(password);
		if (!StringUtils.isEmpty(salt)) {
			digest.update(StringUtils.stringToBytes(salt));
		}
		return StringUtils.encodeAsHex(digest.digest());
	}

	@Override
	public boolean allowsPasswordChanges() {
		return true;
	}

	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/**
	 * Generates a new "salt" value. This method is thread-safe.
	 */
	public static synchronized String generateSalt(int nBytes) {
		if (saltGenerator == null) {
			saltGenerator = new SecureRandom();
		}
		byte[] saltBytes = new byte[nBytes];
		saltGenerator.nextBytes(saltBytes);
		return StringUtils.encodeAsHex(saltBytes);
	}

	@Override
	public String generateNewAuthenticator(byte[] password) {
		String salt = generateSalt(SALT_LENGTH);
		String hash = getHashedPasswort(password, salt);
		return getAuthenticatorIdentifier() + ":" + hash + SALT_SEPARATOR + salt;
	}

	/**
	 * Replaces the hashed password with a constant string, as the password
	 * field should not contain anything relevant to check the login, but the
	 * user might expect something to be there.
	 */
	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		return "anonymized";
	}

}
