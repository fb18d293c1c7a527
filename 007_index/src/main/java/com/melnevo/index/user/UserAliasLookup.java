package com.melnevo.index.user;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.repository.IRepositoryLogEntry;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Holds a lookup table for known user aliases and the previously found name suffixes (for faster resolution).
 */
public class UserAliasLookup {

	/**
	 * Full names are indexed once per delimiter and order, so "Doe, John", "John Doe" and
	 * "john.doe" all match.
	 */
	private static final Set<String> VALID_DELIMITERS = Set.of(" ", ", ", ".");
	/**
	 * Shared across all instances and only ever grows. Ordering by descending length makes the
	 * longest matching suffix win. Strings of equal length compare as equal under this comparator,
	 * so only one suffix per length is kept.
	 */
	private static final SortedSet<String> KNOWN_SUFFIXES = Collections.synchronizedSortedSet(
			new TreeSet<>(Comparator.comparing(String::length).reversed()));

	private final Map<String, User> allUsers = new HashMap<>();
	private final Map<String, User> aliasLookup = new HashMap<>();
	private final Map<String, User> fullNameLookup = new HashMap<>();
	private final Map<String, User> eMailLookup = new HashMap<>();
	private final long lastUserIndexChangeTimestamp;

	/**
	 * Cached instance reused until the user index reports a newer change timestamp.
	 */
	private static @Nullable UserAliasLookup instanceWithLastChangeTimestamp = null;

	@VisibleForTesting
	public UserAliasLookup(List<User> users, long lastUserIndexChangeTimestamp) {
		users.forEach(this::addUser);
		this.lastUserIndexChangeTimestamp = lastUserIndexChangeTimestamp;
	}

	/**
	 * Thread-safe (mostly) singleton access. Returns a new instance if the user index has changed, otherwise returns
	 * the previously cached instance. This does not protect against concurrent writes to the user index during the
	 * creation of this user lookup.
	 */
	public static synchronized UserAliasLookup createInstance(GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);

		long lastChangeTimestamp = userIndex.getLastChangeTimestamp();

		// Rebuilt only when the timestamp strictly increases; an equal timestamp keeps the cached
		// lookup.
		if (instanceWithLastChangeTimestamp == null
				|| lastChangeTimestamp > instanceWithLastChangeTimestamp.lastUserIndexChangeTimestamp) {
			instanceWithLastChangeTimestamp = new UserAliasLookup(userIndex.getAllUsers(), lastChangeTimestamp);
		}

		return instanceWithLastChangeTimestamp;
	}

	/**
	 * Resolves the author of a repository log entry to a user object.
	 */
	public Optional<User> resolveAuthorOf(IRepositoryLogEntry repositoryLogEntry) {
		// The email is tried first. If nothing matches it, the author string goes through the full
		// resolution chain.
		return resolveUser(repositoryLogEntry.getEmail())
				.or(() -> resolveUser(repositoryLogEntry.getAuthor()));
	}

	/**
	 * Resolves an aliasOrUsername to a user object. The authenticator of the resolved user is sanitized.
	 */
	public Optional<User> resolveUser(@Nullable String value) {
		if (value == null) {
			return Optional.empty();
		}

		// The returned User is mutated in place, so the cached lookup's own objects are sanitized.
		return resolveUserUnsanitized(value)
				.map(UserAliasLookup::sanitizeAuthenticatorAndGetUser);
	}

	/**
	 * Returns the full name of the user that the given alias or username resolves to, or the given value itself if
	 * no user is found.
	 */
	public String resolveUserFullName(String aliasOrUsername) {
		return resolveUser(aliasOrUsername).map(User::getFullName).orElse(aliasOrUsername);
	}

	/**
	 * Order matters: exact username/alias beats full name, which beats email, which beats suffix
	 * stripping. A value matching several of these resolves by the earliest.
	 */
	private Optional<User> resolveUserUnsanitized(String value) {
		// First: Try alias/username
		Optional<User> user = resolveAliasToUser(value);
		if (user.isPresent()) {
			return user;
		}

		// Second: try full name
		String normalizedAliasUsernameOrFullname = normalizeUsername(value);
		if (fullNameLookup.containsKey(normalizedAliasUsernameOrFullname)) {
			return Optional.of(fullNameLookup.get(normalizedAliasUsernameOrFullname));
		}

		// Third: try mail address to retrieve user
		if (eMailLookup.containsKey(normalizedAliasUsernameOrFullname)) {
			return Optional.of(eMailLookup.get(normalizedAliasUsernameOrFullname));
		}

		// Fourth: try full name and if user has a suffix attached
		return resolveUserFullnameWithSuffix(normalizedAliasUsernameOrFullname);
	}

	/** Sanitizes the authenticator of the given user. */
	private static User sanitizeAuthenticatorAndGetUser(User user) {
		// Mutates the shared cached User instance, not a copy.
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
		return user;
	}

	/**
	 * @return The timestamp of the last change of the user index used for caching. Or {@code null} if no lookup was set
	 * up yet.
	 */
	@VisibleForTesting
	public static Long getCacheTimestamp() {
		if (UserAliasLookup.instanceWithLastChangeTimestamp == null) {
			return null;
		}
		return UserAliasLookup.instanceWithLastChangeTimestamp.lastUserIndexChangeTimestamp;
	}

	/**
	 * Strips trailing words until a full name matches, e.g. "john doe jr sr" tries "john doe jr",
	 * then "john doe". On success the stripped tail ("jr sr") is remembered in KNOWN_SUFFIXES for
	 * the fast path.
	 */
	private Optional<User> resolveUserFullnameWithSuffix(String normalizedAliasUsernameOrFullname) {
		Pair<String, String> searchNameAndSuffix = identifySuffix(normalizedAliasUsernameOrFullname);
		String currentSearchName = searchNameAndSuffix.getFirst();

		StringBuilder currentSuffix = new StringBuilder(searchNameAndSuffix.getSecond());
		// Fast path: a previously learned suffix is tried before the word-by-word loop.
		if (KNOWN_SUFFIXES.contains(currentSuffix.toString())) {
			User lookedUpUser = fullNameLookup.get(currentSearchName);
			if (lookedUpUser != null) {
				return Optional.of(fullNameLookup.get(currentSearchName));
			}
		}

		// Ends once splitting finds no more spaces, i.e. the second part is empty. The single
		// remaining word is never looked up.
		while (!searchNameAndSuffix.getSecond().isEmpty()) {
			if (fullNameLookup.containsKey(currentSearchName)) {
				KNOWN_SUFFIXES.add(currentSuffix.toString());
				return Optional.of(fullNameLookup.get(currentSearchName));
			}

			// Splitting at the last space moves one more word from the name into the suffix.
			searchNameAndSuffix = StringUtils.splitAtLast(currentSearchName, ' ');
			currentSearchName = searchNameAndSuffix.getFirst();
			currentSuffix.insert(0, searchNameAndSuffix.getSecond() + " ");
		}

		return Optional.empty();
	}

	/**
	 * @return A pair of {first name + last name, suffix}
	 */
	private static Pair<String, String> identifySuffix(String normalizedAliasUsernameOrFullname) {
		// Iterates longest first because of the comparator on KNOWN_SUFFIXES.
		for (String knownSuffix : KNOWN_SUFFIXES) {
			if (normalizedAliasUsernameOrFullname.endsWith(knownSuffix)) {
				// replace removes every occurrence of the suffix, not only the trailing one.
				return new Pair<>(
						normalizedAliasUsernameOrFullname.replace(knownSuffix, "").trim(),
						knownSuffix
				);
			}
		}

		return StringUtils.splitAtLast(normalizedAliasUsernameOrFullname, ' ');
	}

	private Optional<User> resolveAliasToUser(String aliasOrUsername) {
		String normalizedAlias = normalizeUsername(aliasOrUsername);
		// Usernames take precedence over aliases when both use the same string.
		if (allUsers.containsKey(normalizedAlias)) {
			return Optional.ofNullable(allUsers.get(normalizedAlias));
		}
		if (aliasLookup.containsKey(normalizedAlias)) {
			return Optional.ofNullable(aliasLookup.get(normalizedAlias));
		}

		// An alias containing a backslash is likely prefixed with a domain (e.g. "domain\\user"). Retry the lookup
		// with the part after the first backslash.
		int indexOfBackslash = aliasOrUsername.indexOf('\\');
		if (indexOfBackslash != -1) {
			aliasOrUsername = aliasOrUsername.substring(indexOfBackslash + 1);
			return resolveAliasToUser(aliasOrUsername);
		}

		return Optional.empty();
	}

	private static String normalizeUsername(String username) {
		// Uses the default locale for lower-casing, so lookups and stored keys must both go
		// through here.
		return username.toLowerCase();
	}

	private void addUser(User user) {
		// Later users with the same normalized key overwrite earlier ones in every map.
		allUsers.put(normalizeUsername(user.getUsername()), user);
		addUserFullNameToLookup(user);

		String eMail = user.getEmailAddress();
		if (!StringUtils.isEmpty(eMail)) {
			eMailLookup.put(normalizeUsername(eMail), user);
		}
		for (String userAlias : user.getAliases()) {
			aliasLookup.put(normalizeUsername(userAlias), user);
		}
	}

	private void addUserFullNameToLookup(User user) {
		for (String validDelimiter : VALID_DELIMITERS) {
			fullNameLookup.put(getNormalizedFullName(user, validDelimiter), user);
			fullNameLookup.put(getNormalizedFullNameReverse(user, validDelimiter), user);
		}
	}

	private static String getNormalizedFullName(User user, String delimiter) {
		return normalizeUsername(user.getFirstName() + delimiter + user.getLastName());
	}

	private static String getNormalizedFullNameReverse(User user, String delimiter) {
		return normalizeUsername(user.getLastName() + delimiter + user.getFirstName());
	}

}
