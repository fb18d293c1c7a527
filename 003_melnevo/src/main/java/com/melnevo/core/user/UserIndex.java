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
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.jspecify.annotations.Nullable;

/**
 * The user index stores all users.
 */
@Index(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
@IndexWithCache({ PermissionCache.class, UsersByMailCache.class })
public class UserIndex implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the index. */
	public static final String INDEX_NAME = "users";

	/**
	 * Regex detecting unsupported characters for usernames, matching a username
	 * if it begins or ends with a whitespace or contains any of the unsupported
	 * characters # / , CR LF.
	 */
	public static final Pattern USERNAME_FORBIDDEN_CHARACTERS_REGEX = Pattern
			.compile("\\s+.*|.*\\s|.*[#/,\\r\\n]+.*");

	/** List of usernames reserved for technical purposes. */
	public static final Set<String> RESERVED_USERNAMES = Set.of(
			"prometheus-monitoring-internal-melnevo-user",
			"finding-lookup-internal-melnevo-user");

	/** Stores all applicable permissions for users. */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** Caches the users registered with a certain email-address */
	private final SynchronizedCacheAccess<UsersByMailCache> usersByMailCacheAccess;

	/** The index used to store the users. */
	private final ValueIndex<User> delegate;

	/** Index storing the current number of enabled users. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Integer> enabledUsersDelegate;

	/** Index storing the timestamp the user list was changed the last time. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Long> lastChangeTimestampDelegate;

	/** Index storing the usernames of all technical users. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, Set<String>> technicalUsersDelegate;

	/** Constructor */
	public UserIndex(IStore store,
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess,
			SynchronizedCacheAccess<UsersByMailCache> usersByMailCacheAccess) {
		// Users and the three singleton values live in separate partitions of the same store, so
		// each singleton key cannot collide with a username key.
		this.delegate = ValueIndex.forSerializable(
				new DelegatingPartitionStore(store, UserIndex.INDEX_NAME));
		this.enabledUsersDelegate = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "enabled-users"),
				ISerializer.forInteger());
		this.lastChangeTimestampDelegate = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "last-change"),
				ISerializer.forLong());
		this.technicalUsersDelegate = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "technical-users"),
				ISerializer.forSet(ISerializer.forString()));
		this.permissionCacheAccess = permissionCacheAccess;
		this.usersByMailCacheAccess = usersByMailCacheAccess;
	}

	/** Looks up user. */
	public @Nullable User getUser(String username) throws StorageException {
		// Keys are stored lowercased, so lookups are case-insensitive; the stored User keeps its
		// original casing.
		return delegate.getValue(username.toLowerCase());
	}

	/**
	 * Looks up user or return a new temporary user with the same username if
	 * none was found.
	 */
	public User getUserOrTemporaryUser(String username) throws StorageException {
		User result = delegate.getValue(username.toLowerCase());
		// The temporary user keeps the caller's original casing and is not persisted here.
		return result != null ? result : UserUtils.createTemporaryUser(username, "");
	}

	/** Looks up list of users. Keeps order of usernames in the result. */
	public List<@Nullable User> getUsers(List<String> usernames)
			throws StorageException {
		// Result has one entry per requested name in the same order, with null where no user
		// exists.
		return delegate.getValues(StringUtils.lowercaseList(usernames));
	}

	/**
	 * Returns all {@link User}s that are registered with the email address
	 */
	public List<User> getUsersForMail(String mail) throws StorageException {
		return usersByMailCacheAccess.getOrUpdate(cache -> {
			// The cache is filled lazily from all stored users on first use after an invalidation;
			// every write below invalidates it.
			if (!cache.isInitialized()) {
				delegate.getAllEntries().getSecondList().forEach(cache::addUser);
			}
			Set<String> usernames = cache.getUsernames(mail);
			// Usernames in the cache may refer to users removed since, so missing users are
			// dropped instead of returned as null.
			return getUsers(new ArrayList<>(usernames)).stream().filter(Objects::nonNull)
					.toList();
		});

	}

	/**
	 * Resets the permission caches and broker informs the application.
	 */
	private void clearCachesForUsers(List<String> users,
			IMessageBroker messageBroker, String reason) {
		AuthenticationRequestHandler
				.invalidateSessionCacheForUsers(users, messageBroker);
		AuthenticationRequestHandler.clearAccessTokenCache(messageBroker);
		permissionCacheAccess.invalidate(reason);
		usersByMailCacheAccess.invalidate(reason);
	}

	/** Sets {@link User}. */
	public void setUser(User user, IMessageBroker messageBroker)
			throws StorageException {
		setUsers(Collections.singletonList(user), messageBroker);
		updateLastChangeTimestamp();
	}

	/** Sets {@link #delegate}. */
	public void setUsers(List<User> users, IMessageBroker messageBroker)
			throws StorageException {
		PairList<String, User> lowerCaseCopy = new PairList<>();
		for (User user : users) {
			// The key is lowercased but the stored value keeps the original username, so two
			// inputs differing only in case map to one key and the later one wins.
			lowerCaseCopy.add(user.getUsername().toLowerCase(), user);
			// Invalid usernames and missing authenticators are only logged; the user is still
			// written.
			if (USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername())
					.matches()) {
				LOGGER.warn("User with invalid username entered in database: {}",
						user.getUsername());
			}

			if (user.getAuthenticator() == null) {
				LOGGER.warn("User without authenticator entered in database: {}",
						user.getUsername());
			}
		}

		List<String> lowerCaseUserNames = lowerCaseCopy.getFirstList();
		// Users are written before the derived values are touched so a recalculation triggered
		// concurrently sees the new data.
		delegate.setValues(lowerCaseCopy);
		Set<String> writtenUserNames = Set.copyOf(lowerCaseUserNames);
		updateTechnicalUserNames(technicalUserNames -> {
			// Every written name is first removed and then re-added only if the user is still
			// technical, which handles users losing technical status.
			technicalUserNames.removeAll(writtenUserNames);
			for (User user : users) {
				if (AuthenticationManager.isTechnicalUser(user)) {
					// This adds the original-case username while removal uses lowercase keys, so a
					// mixed-case technical name may not be removed by a later write or by
					// removeUser.
					technicalUserNames.add(user.getUsername());
				}
			}
		});
		// Dropping the count forces getEnabledUserCount to recount, because any written user may
		// have gained or lost an authenticator.
		deleteEnabledUserCount();

		// Caches are cleared after the store write so a reload cannot repopulate them with stale
		// data.
		clearCachesForUsers(lowerCaseUserNames, messageBroker,
				"Users set in UserIndex: " + lowerCaseUserNames);
		updateLastChangeTimestamp();
	}

	/** Updates the {@link #lastChangeTimestampDelegate} timestamp. */
	private void updateLastChangeTimestamp() throws StorageException {
		lastChangeTimestampDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE,
				DateTimeUtils.zonedNow().toInstant().toEpochMilli());
	}

	/**
	 * Returns the timestamp of the users list was changed lastly.
	 */
	public long getLastChangeTimestamp() throws StorageException {
		// Returns 0 when no change has been recorded yet.
		return lastChangeTimestampDelegate
				.get(SimpleCrudIndex.ESingletonKey.INSTANCE).orElse(0L);
	}

	/** Removes {@link User}. */
	public void removeUser(String username, IMessageBroker messageBroker)
			throws StorageException {
		String lowerCaseUserName = username.toLowerCase();
		// Removing an absent user still updates the derived values and timestamp.
		delegate.removeValue(lowerCaseUserName);
		updateTechnicalUserNames(
				technicalUserNames -> technicalUserNames.remove(lowerCaseUserName));
		deleteEnabledUserCount();
		// Sessions are invalidated with the name as given, not lowercased, unlike the storage key.
		clearCachesForUsers(Collections.singletonList(username), messageBroker,
				"User removed: " + username);
		updateLastChangeTimestamp();
	}

	/**
	 * Returns if the given user is enabled - a user is enabled iff: - there is a
	 * user object - the user has an authenticator - the authenticator allows
	 * password login
	 *
	 * @param user nullable user-value so that this can be used with
	 *             {@link #getUser(String)}
	 */
	private static boolean isUserEnabled(@Nullable User user) {
		if (user == null) {
			return false;
		}
		if (user.getAuthenticator() == null) {
			return false;
		}
		String authenticatorName = AuthenticationManager
				.getAuthenticatorName(user.getAuthenticator());
		// Users whose authenticator does not allow password login count as not enabled.
		return AuthenticationManager.getInstance()
				.authenticatorAllowsPasswordLogin(authenticatorName);
	}

	/**
	 * Returns the number of users that are enabled.
	 */
	public int getEnabledUserCount() throws StorageException {
		// The lock makes check-and-recalculate atomic against concurrent deletion of the cached
		// count; calculateEnabledUserCount re-enters the same lock key.
		return enabledUsersDelegate.computeLocked("", () -> {
			Optional<Integer> userCount = enabledUsersDelegate
					.get(SimpleCrudIndex.ESingletonKey.INSTANCE);
			if (userCount.isEmpty()) {
				return calculateEnabledUserCount();
			}
			return userCount.get();
		});
	}

	/**
	 * Calculates how many of the users are enabled, cached it and returns the
	 * number of enabled users.
	 */
	private int calculateEnabledUserCount() throws StorageException {
		// Loads every user, so this is linear in the user count; the result is cached until the
		// next write.
		int count = (int) getAllUsers().stream().filter(UserIndex::isUserEnabled)
				.count();
		enabledUsersDelegate.runLocked("", () -> enabledUsersDelegate
				.put(SimpleCrudIndex.ESingletonKey.INSTANCE, count));
		return count;
	}

	/**
	 * Removes the delegate for enabled users. Causes a recalculation in the next
	 * call of {@link #getEnabledUserCount()}.
	 */
	public void deleteEnabledUserCount() throws StorageException {
		enabledUsersDelegate.runLocked("",
				() -> enabledUsersDelegate.remove(SimpleCrudIndex.ESingletonKey.INSTANCE));
	}

	/** Returns whether there are users. */
	public boolean isEmpty() throws StorageException {
		// Returns true when no users are stored, despite the summary above.
		return delegate.getAllKeys().isEmpty();
	}

	/** Get all users. */
	public List<User> getAllUsers() throws StorageException {
		return delegate.getAllEntries().getSecondList();
	}

	/** Get all usernames. */
	public List<String> getAllUserNames() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Get all usernames of the technical users. */
	public List<String> getTechnicalUserNames() throws StorageException {
		// A missing cached set is rebuilt from all users under the lock; the returned list is an
		// immutable copy in unspecified order.
		return technicalUsersDelegate.computeLocked("", () -> {
			Optional<Set<String>> technicalUserNames = technicalUsersDelegate
					.get(SimpleCrudIndex.ESingletonKey.INSTANCE);
			if (technicalUserNames.isPresent()) {
				return List.copyOf(technicalUserNames.get());
			}

			return List.copyOf(calculateTechnicalUserNames());
		});

	}

	/**
	 * Iterates over all users and caches technical user names.
	 */
	private Set<String> calculateTechnicalUserNames() throws StorageException {
		Set<String> technicalUserNames = getAllUsers().stream()
				.filter(AuthenticationManager::isTechnicalUser).map(User::getUsername)
				.collect(Collectors.toSet());
		technicalUsersDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE,
				technicalUserNames);
		return technicalUserNames;
	}

	/**
	 * Runs the given consumer on the cached technical user names set if the cache is
	 * present.
	 */
	private void updateTechnicalUserNames(Consumer<Set<String>> update)
			throws StorageException {
		technicalUsersDelegate.runLocked("", () -> {
			Optional<Set<String>> technicalUserNames = technicalUsersDelegate
					.get(SimpleCrudIndex.ESingletonKey.INSTANCE);
			// If nothing is cached yet there is nothing to patch; the next read recalculates the
			// full set anyway.
			if (technicalUserNames.isEmpty()) {
				return;
			}

			update.accept(technicalUserNames.get());
			// The modified set is written back because changes to the loaded copy are not
			// persisted by themselves.
			technicalUsersDelegate.put(SimpleCrudIndex.ESingletonKey.INSTANCE,
					technicalUserNames.get());
		});
	}

	/**
	 * Removes cached technical usernames. Causes a recalculation in the next call
	 * of {@link #getTechnicalUserNames()}.
	 */
	public void deleteTechnicalUserNames() throws StorageException {
		technicalUsersDelegate.runLocked("",
				() -> technicalUsersDelegate.remove(SimpleCrudIndex.ESingletonKey.INSTANCE));
	}

	/**
	 * Get pairlist of all entries.
	 */
	public PairList<String, User> getAllEntries() throws StorageException {
		return delegate.getAllEntries();
	}

	/**
	 * Executes the given operation while holding an update lock for the given
	 * username.
	 */
	public <E extends Exception> void runWithUserUpdateLock(String username,
			RunnableWithException<E> operation) throws E {
		// Locks on the name exactly as given; callers must use one casing to exclude each other.
		delegate.runLocked(username, operation);
	}

	/**
	 * Executes the given computation while holding an update lock for the given
	 * username. Returns the result of executing the computation if successful.
	 */
	public <R, E extends Exception> R computeWithUserUpdateLock(
			String username, SupplierWithException<R, E> computation) throws E {
		return delegate.computeLocked(username, computation);
	}
}
