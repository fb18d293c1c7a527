package com.melnevo.core.user;

import com.melnevo.core.permissions.PermissionCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for {@link UserGroup}s.
 */
@Index(name = UserGroupIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
@IndexWithCache(PermissionCache.class)
public class UserGroupIndex implements IGlobalIndex {

	/** The index name */
	public static final String INDEX_NAME = "user-groups";

	private final SynchronizedCacheAccess<PermissionCache> synchronizedCacheAccess;

	private final ValueIndex<UserGroup> delegate;

	private final IStore store;

	public UserGroupIndex(IStore store, SynchronizedCacheAccess<PermissionCache> synchronizedCacheAccess) {
		this.store = store;
		this.delegate = ValueIndex.forSerializable(store);
		this.synchronizedCacheAccess = synchronizedCacheAccess;
	}

	/** Returns all {@link UserGroup} instances that belong to the given user. */
	public List<UserGroup> getGroupsForUser(User user) throws StorageException {
		// Ids of groups missing from the index come back as null and are filtered out.
		return CollectionUtils.filter(delegate.getValues(new ArrayList<>(user.getGroupIds())), Objects::nonNull);
	}

	/** Returns the {@link UserGroup} instance with the provided {@code groupName} . */
	public @Nullable UserGroup getUserGroup(String groupName) throws StorageException {
		return delegate.getValue(groupName);
	}

	/** Returns all {@link UserGroup} instances. */
	public PairList<String, UserGroup> getAllUserGroups() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Returns the names of all {@link UserGroup} instances. */
	public Collection<String> getAllGroupNames() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Returns all {@link UserGroup} instances that are associated with {@code groupNames} */
	public List<@Nullable UserGroup> getUserGroups(List<String> groupNames) throws StorageException {
		// The result lines up with groupNames, with null for each unknown name.
		return delegate.getValues(groupNames);
	}

	private void invalidateCaches(String reason) {
		synchronizedCacheAccess.invalidate(reason);
	}

	/** Sets (overwrites) the provided {@link UserGroup} in the index. */
	public void setGroup(UserGroup group) throws StorageException {
		// Goes through setGroups so the cache is invalidated here as well.
		setGroups(Collections.singletonList(group));
	}

	/** Sets (overwrites) the provided {@link UserGroup groups} in the index. */
	public void setGroups(List<UserGroup> groups) throws StorageException {
		PairList<String, UserGroup> keysAndValues = new PairList<>();
		// Groups are keyed by name; two groups with the same name in one call write the same key,
		// and the later one is kept if the store applies them in order.
		groups.forEach(group -> keysAndValues.add(group.getName(), group));
		delegate.setValues(keysAndValues);
		// Cached permissions depend on group membership, so they are invalidated after every
		// write.
		invalidateCaches("Groups updated: " + keysAndValues.extractFirstList());
	}

	/** Removes the provided {@link UserGroup} from the index. */
	public void removeGroup(String groupName) throws StorageException {
		// Only the group entry is removed; users still listing this name in their group ids are
		// skipped by getGroupsForUser.
		delegate.removeValue(groupName);
		invalidateCaches("Group removed: " + groupName);
	}

	/** Returns a lock to synchronize updates to the user group index. */
	public Lock getUpdateLock() {
		// The same named lock is returned on every call, so callers coordinating group updates
		// must obtain and hold it themselves.
		return store.obtainLock("update");
	}
}
