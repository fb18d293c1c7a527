package com.melnevo.core.user;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.permissions.PermissionCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** An index for persisting {@link User} objects. */
@Index(name = UserIndex.INDEX_NAME,
		options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
@IndexWithCache({
		// Both caches derive from user data and are invalidated whenever users change.
		PermissionCache.class,
		UsersByMailCache.class
})
public class UserIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the stored index. */
	public static final String INDEX_NAME = "users";

	/**
	 * Matches usernames starting or ending with whitespace or containing any of '#', '/', ',' or line breaks.
	 */
	public static final Pattern USERNAME_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile(
			"\\s+.*|.*\\s|.*[#/,\\r\\n]+.*");

	/**
	 * List of reserved usernames.
	 */
	public static final Set<String> RESERVED_USERNAMES = Set.of("prometheus-monitoring-internal-melnevo-user");

	/** Cache access for the PermissionCache */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Cache access for the UsersByMailCache */
	private final SynchronizedCacheAccess<UsersByMailCache> usersByMailCacheAccess;

	/** Delegate to the stored index. Keys are usernames which are expected in lowercase */
	private final ValueIndex<User> delegate;

	/**
	 * Keeps track of how many enabled users are known. The only key in this index is
	 * {@link SimpleCrudIndex.ESingletonKey#INSTANCE}.
	 */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Integer> enabledUsersDelegate;

	/**
	 * Keeps track of the last time that a user was added, changed or removed. The only key in this index is
	 * {@link SimpleCrudIndex.ESingletonKey#INSTANCE}.
	 */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Long> lastChangeTimestampDelegate;

	/**
	 * Creates a new user index.
	 *
	 * @param store               The storage object
	 * @param usersByMailCache    The cache for username by mail objects
	 * @param permissionCache     The cache for permission objects
	 */
	public UserIndex(IStore store, SynchronizedCacheAccess<PermissionCache> permissionCache,
			SynchronizedCacheAccess<UsersByMailCache> usersByMailCache) {
		// Each delegate uses its own partition of the shared store, so usernames never collide
		// with the singleton keys of the counters.
		this.delegate = ValueIndex.forSerializable(new DelegatingPartitionStore(store, INDEX_NAME));
		this.enabledUsersDelegate = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "enabled-users"),
				ISerializer.forInteger());
		this.lastChangeTimestampDelegate = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "last-change"),
				ISerializer.forLong());
		this.permissionCacheAccess = permissionCache;
		this.usersByMailCacheAccess = usersByMailCache;
	}

	/** Returns the {@link User} for the username. */
	public @Nullable User getUser(String username) throws StorageException {
		// Keys are stored lowercase, so lookups are case-insensitive: "Bob" and "bob" find the
		// same user.
		return delegate.getValue(username.toLowerCase());
	}

	/**
	 * Looks up the user or returns a new temporary user with the same username if none was found. The temporary
	 * user is not stored and has the DenyAll authenticator, so it carries no credential of its own.
	 */
	public User getUserOrTemporaryUser(String username) throws StorageException {
		User result = getUser(username);
		return result != null ? result : new User(username, "", "", "", "DenyAll");
	}

	/** Returns the list of {@link User} objects. */
	public List<@Nullable User> getUsers(List<String> usernames) throws StorageException {
		return delegate.getValues(StringUtils.lowercaseList(usernames));
	}

	/** Returns the users for a given email. */
	public List<User> getUsersForMail(String mail) throws StorageException {
		return usersByMailCacheAccess.getOrUpdate(cache -> {
			// Initialize cache if needed
			if (!cache.isInitialized()) {
				// The mail cache is filled lazily from all stored users on first use after
				// invalidation.
				UserIndex.this.delegate.getAllEntries().getSecondList().forEach(cache::addUser);
			}
			Set<String> usernames = cache.getUsernames(mail);
			// Users deleted since the cache was filled come back as null and are dropped.
			return getUsers(new ArrayList<>(usernames)).stream().filter(Objects::nonNull).toList();
		});
	}

	/**
	 * Clears caches for changed users, especially the session cache.
	 *
	 * @param users affected users
	 */
	private void clearCachesForUsers(List<String> users, IMessageBroker messageBroker, String reason) {
		// Session, token, permission and mail caches all hold user-derived data and may be stale
		// after any user write.
		AuthenticationRequestHandler.invalidateSessionCacheForUsers(users, messageBroker);
		AuthenticationRequestHandler.clearAccessTokenCache(messageBroker);
		permissionCacheAccess.invalidate(reason);
		usersByMailCacheAccess.invalidate(reason);
	}

	/** Sets the given user. */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		setUsers(Collections.singletonList(user), messageBroker);
		// setUsers already updates the timestamp, so this second update only moves it slightly
		// later.
		updateLastChangeTimestamp();
	}

	/** Sets the given users. */
	public void setUsers(List<User> users, IMessageBroker messageBroker) throws StorageException {
		PairList<String, User> lowerCaseCopy = new PairList<>();

		for (User user : users) {
			lowerCaseCopy.add(user.getUsername().toLowerCase(), user);
			// Invalid usernames and users without an authenticator are still stored; they are only
			// logged.
			if (USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches()) {
				LOGGER.warn("User with invalid username entered in database: {}", user.getUsername());
			}
			if (user.getAuthenticator() == null) {
				LOGGER.warn("User without authenticator entered in database: {}", user.getUsername());
			}
		}

		List<String> lowerCaseUserNames = lowerCaseCopy.extractFirstList();
		// The users are stored under lowercase keys while the user object keeps its original
		// spelling.
		delegate.setValues(lowerCaseCopy);
		// The stored enabled count is dropped instead of recomputed; getEnabledUserCount rebuilds
		// it on the next read.
		deleteEnabledUserCount();

		// Clear caches for affected users
		clearCachesForUsers(lowerCaseUserNames, messageBroker, "Users set in UserIndex: " + lowerCaseUserNames);
		updateLastChangeTimestamp();
	}

	/**
	 * Sets the timestamp of the last change to now.
	 */
	private void updateLastChangeTimestamp() throws StorageException {
		lastChangeTimestampDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE,
				DateTimeUtils.zonedNow().toInstant().toEpochMilli());

	}

	/** @see #lastChangeTimestampDelegate */
	public long getLastChangeTimestamp() throws StorageException {
		// Returns 0 when no change has ever been recorded.
		return lastChangeTimestampDelegate.get(SimpleCrudIndex.ESingletonKey.INSTANCE).orElse(0L);
	}

	/** Removes the user associated with the given username. */
	public void removeUser(String username, IMessageBroker messageBroker) throws StorageException {
		// The cache clear below gets the name as passed in, not the lowercased key.
		delegate.removeValue(username.toLowerCase());
		deleteEnabledUserCount();

		// Clear caches for affected users
		clearCachesForUsers(Collections.singletonList(username), messageBroker, "User removed: " + username);
		updateLastChangeTimestamp();
	}

	/**
	 * @param user the user, may be null.
	 * @return whether the user is enabled.
	 */
	private static boolean isUserEnabled(@Nullable User user) {
		if (user == null) {
			return false;
		}
		// A user without an authenticator can never log in and so never counts as enabled.
		if (user.getAuthenticator() == null) {
			return false;
		}
		String authenticatorName = AuthenticationManager.getAuthenticatorName(user.getAuthenticator());
		return AuthenticationManager.getInstance().authenticatorAllowsLogin(authenticatorName);
	}

	/** Returns the known number of enabled users. */
	public int getEnabledUserCount() throws StorageException {
		// The only key in this index is ESingletonKey.INSTANCE, so use an arbitrary String key for the mutex.
		return enabledUsersDelegate.computeLocked("", () -> {
			Optional<Integer> userCount = enabledUsersDelegate.get(SimpleCrudIndex.ESingletonKey.INSTANCE);
			if (userCount.isEmpty()) {
				// Missing means a user write invalidated the count; it is recomputed by scanning
				// all users and stored again.
				return calculateEnabledUserCount();
			} else {
				return userCount.get();
			}
		});
	}

	/** Calculates the number of enabled users. */
	private int calculateEnabledUserCount() throws StorageException {
		// Scans every stored user, so it is costly; the cached value avoids repeating this on each
		// read.
		int count = (int) getAllUsers().stream().filter(UserIndex::isUserEnabled).count();
		enabledUsersDelegate.runLocked("",
				() -> enabledUsersDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE, count));
		return count;
	}

	/** Deletes the stored enabled user count. */
	public void deleteEnabledUserCount() throws StorageException {
		enabledUsersDelegate.runLocked("", () -> enabledUsersDelegate.remove(SimpleCrudIndex.ESingletonKey.INSTANCE));
	}

	/** Returns whether no {@link User}s are stored. */
	public boolean isEmpty() throws StorageException {
		return delegate.getAllKeys().isEmpty();
	}

	/** Returns all {@link User}s. */
	public List<User> getAllUsers() throws StorageException {
		return delegate.getAllEntries().extractSecondList();
	}

	/** Returns all username identifiers of all users. */
	public List<String> getAllUserNames() throws StorageException {
		return delegate.getAllKeys();
	}

	/** @see ValueIndex#getAllEntries() */
	public PairList<String, User> getAllEntries() throws StorageException {
		return delegate.getAllEntries();
	}

	/** @see ValueIndex#runLocked(String, RunnableWithException) */
	public <E extends Exception> void runWithUserUpdateLock(String username, RunnableWithException<E> operation)
			throws E {
		delegate.runLocked(username, operation);
	}

	/** @see ValueIndex#computeLocked(String, SupplierWithException) */
	public <R, E extends Exception> R computeWithUserUpdateLock(String username, SupplierWithException<R, E> computation)
			throws E {
		return delegate.computeLocked(username, computation);
	}

}
