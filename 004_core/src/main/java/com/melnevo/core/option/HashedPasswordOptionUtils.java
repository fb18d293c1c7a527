package com.melnevo.core.option;

import com.melnevo.core.authenticate.melnevo.HashedStoredPasswordAuthenticator;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.Strings;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Validation class for checking password options. */
public class HashedPasswordOptionUtils {

	/** Separator when storing password hash. */
	private static final String SALT_SEPARATOR = "##-salt-##";

	/** The algorithm used to hash passwords before storage. */
	private static final String HASHING_ALGORITHM = "SHA-256";

	/** The digest used for hashing passwords. Lazily initialized. */
	private static MessageDigest digest;

	/**
	 * Automatically hashes and salts the given plain passwords which should be stored for the given option and rewrites the
	 * given option fields accordingly.
	 */
	public static void hashPasswords(IOption option) {
		try {
			for (Field field : getHashedPasswordFields(option)) {
				Object value = field.get(option);

				if (value != null && !((String) value).contains(SALT_SEPARATOR)) {
					String salt = generateSalt();
					field.set(option, hashPassword(Strings.toUTF8ByteArray((String) value), salt));
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("This is not possible as we checked access before!");
		}
	}

	/** Returns all Option fields annotated with {@link HashedPasswordOption}. */
	private static List<Field> getHashedPasswordFields(IOption option) {
		List<Field> result = new ArrayList<>();
		for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
			if (field.isAnnotationPresent(HashedPasswordOption.class)) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Calculates the salted password hash of password and compares it with hashedPasswordAndSalt.
	 * 
	 * @param hashedPasswordAndSalt The stored hash and salt
	 * @param password              The plain password
	 * @return <code>true</code> if password was correct for the hash
	 */
	public static boolean isPasswordCorrectForOption(String hashedPasswordAndSalt, byte[] password) {
		String[] hashAndSalt = hashedPasswordAndSalt.split(SALT_SEPARATOR);
		String salt = hashAndSalt[1];

		return hashPassword(password, salt).equals(hashedPasswordAndSalt);
	}

	/** Calculates the password hash for storage. */
	public static synchronized String hashPassword(byte[] password, String salt) {
		ensureDigestInitialized();
		digest.reset();
		digest.update(password);
		digest.update(StringUtils.stringToBytes(salt));
		return StringUtils.encodeAsHex(digest.digest()) + SALT_SEPARATOR + salt;
	}

	private static void ensureDigestInitialized() {
		if (digest != null) {
			return;
		}

		try {
			digest = MessageDigest.getInstance(HASHING_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("Each Java should come with SHA-256 installed!", e);
		}
	}

	/** Generates a salt for password storage. */
	private static String generateSalt() {
		return HashedStoredPasswordAuthenticator.generateSalt(32);
	}
}
