package com.melnevo.core.authenticate.melnevo.accesskeys;

import com.melnevo.core.authenticate.SecurityUtils;
import com.melnevo.core.authenticate.melnevo.HashedStoredPasswordAuthenticator;

import org.solmerio.engine.persistence.store.StorageException;

/** Handler for access keys */
public class AccessKeyHandler {

	private static final int ACCESS_KEY_LENGTH = 32;

	/**
	 * Create a new access key for the given username and store it in the index.
	 * <p>
	 * Utilizes the {@link HashedStoredPasswordAuthenticator} to generate a hash of
	 * the key and store it. Afterwards the access key is returned as String.
	 */
	public static String createAndStoreEncryptedAccessKey(String username, EncryptedAccessKeyIndex index)
			throws StorageException {
		String newAccessKey = SecurityUtils.getRandomString(ACCESS_KEY_LENGTH);
		byte[] accessKey = SecurityUtils.asByteArray(newAccessKey.toCharArray());
		String hashedKey = new HashedStoredPasswordAuthenticator().generateNewAuthenticator(accessKey);

		AccessKey key = new AccessKey(hashedKey);

		index.addAccessKey(username, key);
		return newAccessKey;
	}
}
