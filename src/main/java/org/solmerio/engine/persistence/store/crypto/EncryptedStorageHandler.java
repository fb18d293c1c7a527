package org.solmerio.engine.persistence.store.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Encrypts and decrypts the data of {@link EStorageOption#ENCRYPTED} stores and of backups with AES-GCM. An encrypted
 * buffer is the random 12-byte IV followed by the cipher text with the 16-byte authentication tag, so decrypting with a
 * wrong key fails instead of returning garbage.
 * <p>
 * Two keys are known: the primary key, a Base64-encoded AES key (16, 24 or 32 bytes) given in the system property
 * {@value #PRIMARY_KEY_PROPERTY}, and the built-in default key used when no primary key is set. Data is encrypted with
 * the primary key if set, else the default key; decryption tries all keys.
 */
public class EncryptedStorageHandler {

	/** System property holding the Base64-encoded primary key. */
	public static final String PRIMARY_KEY_PROPERTY = "solmerio.storage.encryption.key";

	/** The cipher transformation. */
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	/** The key algorithm. */
	private static final String KEY_ALGORITHM = "AES";

	/** Length of the IV in bytes. */
	private static final int IV_LENGTH = 12;

	/** Length of the authentication tag in bits. */
	private static final int TAG_LENGTH_BITS = 128;

	/** Passphrase the default key is derived from. */
	private static final String DEFAULT_KEY_PASSPHRASE = "solmerio-storage-default-key";

	/** Salt of the default key derivation. */
	private static final String DEFAULT_KEY_SALT = "solmerio-storage";

	/** Iterations of the default key derivation. */
	private static final int DEFAULT_KEY_ITERATIONS = 65_536;

	/** Length of the default key in bits. */
	private static final int DEFAULT_KEY_LENGTH_BITS = 256;

	/** Source of the IVs. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The derived default key, or <code>null</code> before its first use. */
	private static volatile @Nullable SecretKeySpec defaultKey;

	private EncryptedStorageHandler() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the store of the schema entry is encrypted. */
	public static boolean isEncrypted(SchemaEntry<?> schemaEntry) {
		return schemaEntry.usesOption(EStorageOption.ENCRYPTED);
	}

	/** Returns whether a primary key is configured. */
	public static boolean isPrimaryKeySet() {
		return !StringUtils.isEmpty(System.getProperty(PRIMARY_KEY_PROPERTY));
	}

	/**
	 * Returns the configured primary key.
	 *
	 * @throws IOException
	 *             if no primary key is set or it is no valid Base64-encoded AES key.
	 */
	public static SecretKeySpec getPrimaryKey() throws IOException {
		String encodedKey = System.getProperty(PRIMARY_KEY_PROPERTY);
		if (StringUtils.isEmpty(encodedKey)) {
			throw new IOException("No primary encryption key set in system property " + PRIMARY_KEY_PROPERTY);
		}
		byte[] key;
		try {
			key = Base64.getDecoder().decode(encodedKey.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Primary encryption key is not Base64-encoded", e);
		}
		if (key.length != 16 && key.length != 24 && key.length != 32) {
			throw new IOException("Primary encryption key must have 16, 24 or 32 bytes, but has " + key.length);
		}
		return new SecretKeySpec(key, KEY_ALGORITHM);
	}

	/** Returns the built-in default key. */
	public static SecretKeySpec getDefaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeySpec key = defaultKey;
		if (key == null) {
			PBEKeySpec keySpec = new PBEKeySpec(DEFAULT_KEY_PASSPHRASE.toCharArray(),
					StringUtils.stringToBytes(DEFAULT_KEY_SALT), DEFAULT_KEY_ITERATIONS, DEFAULT_KEY_LENGTH_BITS);
			byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
			key = new SecretKeySpec(encoded, KEY_ALGORITHM);
			defaultKey = key;
		}
		return key;
	}

	/** Returns the key to encrypt with: the primary key if set, else the default key. */
	public static SecretKeySpec getEncryptionKey() throws IOException {
		if (isPrimaryKeySet()) {
			return getPrimaryKey();
		}
		try {
			return getDefaultKey();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IOException("Could not create the default encryption key", e);
		}
	}

	/** Returns all keys data may be encrypted with: the primary key, if set, and the default key. */
	public static List<SecretKeySpec> getAllKeys() throws IOException {
		List<SecretKeySpec> keys = new ArrayList<>(2);
		if (isPrimaryKeySet()) {
			keys.add(getPrimaryKey());
		}
		try {
			keys.add(getDefaultKey());
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IOException("Could not create the default encryption key", e);
		}
		return keys;
	}

	/** Encrypts the data with the key. */
	public static byte[] encrypt(byte[] data, SecretKeySpec key) throws StorageException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			ByteBuffer result = ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(data.length));
			result.put(iv);
			cipher.doFinal(ByteBuffer.wrap(data), result);
			return Arrays.copyOf(result.array(), result.position());
		} catch (GeneralSecurityException e) {
			throw new StorageException("Could not encrypt data", e);
		}
	}

	/**
	 * Decrypts data encrypted by {@link #encrypt(byte[], SecretKeySpec)}.
	 *
	 * @throws StorageException
	 *             if the data was not encrypted with the key or has been changed.
	 */
	public static byte[] decrypt(byte[] data, SecretKeySpec key) throws StorageException {
		if (data.length < IV_LENGTH + TAG_LENGTH_BITS / Byte.SIZE) {
			throw new StorageException("Encrypted data too short: " + data.length + " bytes");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new StorageException("Could not decrypt data", e);
		}
	}
}
