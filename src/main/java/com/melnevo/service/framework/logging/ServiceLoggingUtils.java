package com.melnevo.service.framework.logging;

import com.melnevo.core.authenticate.SecurityUtils;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import com.google.common.hash.Hashing;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for the logs that record service requests. */
public class ServiceLoggingUtils {

	/** Key of the meta index entry holding the secret salt of the user pseudonyms. */
	private static final String USER_PSEUDONYM_SALT_KEY = "service-log-user-pseudonym-salt";

	/** Length of the secret salt of the user pseudonyms. */
	private static final int SALT_LENGTH = 32;

	/** Number of hex digits of the user hash that make up a pseudonym. */
	private static final int PSEUDONYM_HASH_LENGTH = 16;

	private ServiceLoggingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the user name to record in a service log: the real one if the server configuration lets the service
	 * log include users, else a pseudonym, which is the same for all requests of one user on this instance but does
	 * not reveal the name (a salted hash; the salt is kept secret in the given global meta index and created on first
	 * use).
	 */
	public static synchronized String determineLoggedUserName(boolean includeUsers, String username,
			MetaIndex metaIndex) throws StorageException {
		if (includeUsers) {
			return username;
		}
		Optional<String> storedSalt = metaIndex.getStringValue(USER_PSEUDONYM_SALT_KEY);
		String salt;
		if (storedSalt.isPresent()) {
			salt = storedSalt.get();
		} else {
			salt = SecurityUtils.getRandomString(SALT_LENGTH);
			metaIndex.setStringValue(USER_PSEUDONYM_SALT_KEY, salt);
		}
		String hash = Hashing.sha256().hashString(salt + username, StandardCharsets.UTF_8).toString();
		return "user-" + hash.substring(0, PSEUDONYM_HASH_LENGTH);
	}
}
