package com.melnevo.core.permissions;

import com.melnevo.core.user.User;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * A storage cache for the computed permissions of users, keyed by user name.
 * 
 * {@link #invalidateThreadSafe()} can be used to invalidate the cache.
 */
public class PermissionCache extends StorageCacheBase {

	/**
	 * Keyed by user name, so two User objects sharing a name share one cache entry.
	 */
	private final Map<String, UserPermissions> userPermissionsByUsername = new HashMap<>();


	UserPermissions getOrUpdateUserPermissions(User user,
			FunctionWithException<? super User, UserPermissions, StorageException> permissionCalculator) throws StorageException {
		// Computed only on a miss; a failing calculator propagates its StorageException.
		return CollectionUtils.computeIfAbsentWithException(userPermissionsByUsername, user.getUsername(),
				(String username) -> permissionCalculator.apply(user));
	}

	/** Invalidates all caches. */
	@Override
	public synchronized void invalidateThreadSafe() {
		// Drops all entries, so permissions are computed again on the next lookup.
		userPermissionsByUsername.clear();
	}

}
