package com.melnevo.core.user;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Cache which provides a collection of users, which are bound to a specific mail address.
 */
public class UsersByMailCache extends StorageCacheBase {

	// has domain values -> thread safe
	private final SetMap<String, String> userNamesByMail = new SetMap<>();

	/* package */ UsersByMailCache() {
	}

	/* package */void addUser(User user) {
		// Users without an email address are left out of the cache, so they are never found by
		// mail.
		if (StringUtils.isEmpty(user.getEmailAddress())) {
			return;
		}
		userNamesByMail.add(normalize(user.getEmailAddress()), user.getUsername());
	}

	/* package */ Set<String> getUsernames(String mailAddress) {
		// A copy is returned, so callers can change it without touching the cache.
		return new HashSet<>(userNamesByMail.getCollectionOrEmpty(normalize(mailAddress)));
	}

	/* package */ boolean isInitialized() {
		// An empty map counts as not initialized, so a system whose users all lack email addresses
		// never reports this cache as initialized.
		return !userNamesByMail.isEmpty();
	}

	/**
	 * Lookup ignores case: addresses that differ only in letter case map to the same set.
	 */
	private static String normalize(String mail) {
		return mail.toLowerCase();
	}

	@Override
	public synchronized void invalidateThreadSafe() {
		userNamesByMail.clear();
	}
}
