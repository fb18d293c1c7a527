package com.melnevo.core.authenticate;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.authenticate.melnevo.hashing.PasswordHashRouter;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * Centrally manages the different authenticators for users in Melnevo. This class implements the singleton
 * pattern.
 *
 * <p>
 * The authenticator string is composed as
 * [authenticator-id]:[authentication]
 * </p>
 */
public class AuthenticationManager {

	/** Path to the Login Page html */
	public static final String LOGIN_PAGE_URL = "login";

	/**
	 * Logs failed logins with the username escaped so a crafted name cannot forge extra log lines.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Created lazily by getInstance and reset by destroyInstance; both are synchronized on the
	 * class, so only one instance is built at a time.
	 */
	private static AuthenticationManager instance;

	/**
	 * Filled only from the constructor; instances are made lazily in setupAuthenticators on first
	 * use.
	 */
	private final Set<Class<? extends IUserAuthenticator>> authenticatorClasses = new HashSet<>();

	/** Map from authenticator name to authenticator. */
	private final HashMap<String, IUserAuthenticator> authenticators = new HashMap<>();

	/**
	 * The private constructor registers all user authenticators.
	 */
	private AuthenticationManager() {
		// Registers classes only, not instances, so a broken authenticator class does not stop the
		// manager from being built.
		ClassIndexUtils.getConcreteSubclasses(IUserAuthenticator.class).forEach(this::registerAuthenticator);
	}

	/** Returns the singleton instance. */
	public static synchronized AuthenticationManager getInstance() {
		if (instance == null) {
			instance = new AuthenticationManager();
		}
		return instance;
	}

	/**
	 * Destroys the previous instance of the AuthenticationManager. This is dangerous as other code might still hold
	 * on to an old instance. This method should only be called during testing.
	 */
	public static synchronized void destroyInstance() {
		instance = null;
	}

	/**
	 * Returns a set of distinct authenticator names, not including authenticator-specific information.
	 */
	public synchronized Set<String> getAuthenticatorNames(ServerOptionIndex index) throws StorageException {
		// Instantiation happens here rather than in the constructor, so the first caller pays for
		// it and later calls return at once.
		setupAuthenticators();
		Set<String> authNames = new HashSet<>();

		for (IUserAuthenticator authenticator : authenticators.values()) {
			authNames.addAll(authenticator.getAllNames(index));
		}
		return authNames;
	}

	/**
	 * Extracts the authenticator name from the serialized
	 * authenticator string.
	 */
	public static String getAuthenticatorName(String authentication) {
		// A limit of 2 keeps any further separators inside the authentication part; a string
		// without a separator yields just the whole string as the name.
		String[] authenticatorParts = authentication.split(IUserAuthenticator.SEPARATOR, 2);
		return authenticatorParts[0];
	}

	/** Returns the authenticator for the given name or null. */
	public synchronized IUserAuthenticator getAuthenticator(String name) {
		setupAuthenticators();
		if (authenticators.containsKey(name)) {
			return authenticators.get(name);
		}
		return null;
	}

	/**
	 * Registers the authenticator implemented by the class. This method may not be called once you have used the
	 * {@link AuthenticationManager} for authentication!
	 */
	private void registerAuthenticator(Class<? extends IUserAuthenticator> authenticatorClass) {
		// After setup the instance map is fixed; a class registered later would never be
		// instantiated, so this must hold.
		CCSMAssert.isFalse(isInitialized(), "This method may not be called after using it for authentication.");

		authenticatorClasses.add(authenticatorClass);
	}

	/**
	 * Returns whether the {@link AuthenticationManager} has already been set up and authenticators have been
	 * generated.
	 */
	public synchronized boolean isInitialized() {
		// Initialization is inferred from a non-empty map, so if no authenticator class could be
		// instantiated, every call retries setup.
		return !authenticators.isEmpty();
	}

	/**
	 * Authenticates a user. Returns the authenticated user if authentication was successful and null otherwise.
	 *
	 * @param shouldLogFailedLogin
	 * 		if log entries should be written for failed logins.
	 * @param messageBroker
	 * 		The message broker to publish user changes to.
	 */
	public synchronized @Nullable User authenticate(String username, byte[] password,
												  UserIndex userIndex, ServerOptionIndex optionIndex, boolean shouldLogFailedLogin,
												  IMessageBroker messageBroker) throws StorageException {
		setupAuthenticators();
		User user = userIndex.getUser(username);
		if (user == null) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '{}'. No user registered with this name.",
						StringEscapeUtils.escapeJava(username));
			}
			return null;
		}

		// A rehash is only tried after a successful login, because it needs the verified plaintext
		// password.
		if (authenticate(username, password, optionIndex, user, shouldLogFailedLogin)) {
			// The login still succeeds if the upgraded hash cannot be stored; the old hash stays
			// valid and the upgrade is retried on the next login.
			computeRehash(user, password).ifPresent(newAuthenticator -> {
				user.setAuthenticator(newAuthenticator);
				try {
					userIndex.setUser(user, messageBroker);
					LOGGER.info("Upgraded password hash for user '{}'.", StringEscapeUtils.escapeJava(user.getUsername()));
				} catch (StorageException e) {
					LOGGER.warn("Failed to persist upgraded password hash for user '{}'.",
							StringEscapeUtils.escapeJava(user.getUsername()), e);
				}
			});
			return user;
		}

		return null;
	}

	/**
	 * Authenticates a user.
	 */
	private boolean authenticate(String username, byte[] password, ServerOptionIndex optionIndex, User user,
								 boolean shouldLogFailedLogin) throws StorageException {
		String authenticatorString = user.getAuthenticator();
		// For "name:data" the parts are "name" and "data"; for "name" alone there is only one
		// part.
		String[] authenticatorParts = authenticatorString.split(IUserAuthenticator.SEPARATOR, 2);

		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		if (authenticator == null) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '{}'. Malformed authenticator string in escaped format: '{}'.",
						StringEscapeUtils.escapeJava(username),
						StringEscapeUtils.escapeJava(user.getAuthenticator()));
			}
			return false;
		}

		// Without a separator the authenticator receives its own name as the authentication data
		// rather than an empty string.
		String authentication = authenticatorParts[0];
		if (authenticatorParts.length == 2) {
			authentication = authenticatorParts[1];
		}

		if (!authenticator.authenticate(user, password, authentication, optionIndex)) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '{}'. Authenticator rejected password.",
						StringEscapeUtils.escapeJava(username));
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks whether the user's stored password hash should be upgraded and, if so, returns a new serialized
	 * authenticator string. Requires the plaintext password from the current authentication attempt.
	 */
	private Optional<String> computeRehash(User user, byte[] password) {
		String authenticatorString = user.getAuthenticator();
		if (authenticatorString == null) {
			return Optional.empty();
		}

		String[] authenticatorParts = authenticatorString.split(IUserAuthenticator.SEPARATOR, 2);
		// A stored string without a data part has no hash to upgrade.
		if (authenticatorParts.length < 2) {
			return Optional.empty();
		}

		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		// generateNewAuthenticator may only be called when allowsPasswordChanges is true, so this
		// check has to come first.
		if (authenticator == null || !authenticator.allowsPasswordChanges()) {
			return Optional.empty();
		}

		if (PasswordHashRouter.needsRehash(authenticatorParts[1])) {
			// The authenticator may return null when it cannot generate data, which ends up as an
			// empty Optional and no update.
			return Optional.ofNullable(authenticator.generateNewAuthenticator(password));
		}

		return Optional.empty();
	}

	/**
	 * Instantiates the registered {@link IUserAuthenticator} instances, unless this has already been done.
	 * Authenticators whose class cannot be instantiated are logged and skipped.
	 */
	private synchronized void setupAuthenticators() {
		if (isInitialized()) {
			return;
		}

		// If two classes report the same identifier, the one instantiated later replaces the
		// earlier one in the map.
		for (Class<? extends IUserAuthenticator> authenticatorClass : authenticatorClasses) {
			try {
				// Requires a public no-argument constructor; otherwise the class is logged and
				// skipped.
				IUserAuthenticator authenticator = authenticatorClass.getConstructor().newInstance();
				authenticators.put(authenticator.getAuthenticatorIdentifier(), authenticator);
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Could not implement authenticator from class " + authenticatorClass, e);
			}
		}
	}

	/** Returns whether or not the authenticator with the given name allow password login */
	public boolean authenticatorAllowsPasswordLogin(String authenticatorName) {
		IUserAuthenticator authenticator = getAuthenticator(authenticatorName);
		return authenticator != null && authenticator.allowsPasswordLogin();
	}

	/**
	 * Returns the authenticator string with its authentication part sanitized by the responsible authenticator. If
	 * no authenticator is known for the name or there is no authentication part, only the authenticator name is
	 * returned.
	 */
	public @Nullable String sanitizeAuthenticator(String authenticatorString) {
		if (authenticatorString == null) {
			return null;
		}

		String[] authenticatorParts = authenticatorString.split(IUserAuthenticator.SEPARATOR, 2);
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		// An unknown authenticator's data is dropped entirely, so no unsanitized secret is ever
		// returned.
		if (authenticator == null || authenticatorParts.length < 2) {
			return authenticatorParts[0];
		}

		return authenticatorParts[0] + IUserAuthenticator.SEPARATOR
				+ authenticator.sanitizeAuthenticator(authenticatorParts[1]);
	}

	/**
	 * Returns whether the given user can log in via any of the configured authenticators that support interactive
	 * user credentials like passwords.
	 */
	public static boolean canUserLoginInteractively(@Nullable User user) {
		Optional<IUserAuthenticator> authenticator = getUserAuthenticator(user);
		return authenticator.isPresent() && authenticator.get().allowsInteractiveLogin();
	}

	/**
	 * Returns false for a null user, a user without an authenticator string, or an unknown
	 * authenticator name.
	 */
	public static boolean canUserLoginViaAccessKey(@Nullable User user) {
		Optional<IUserAuthenticator> authenticator = getUserAuthenticator(user);
		return authenticator.isPresent() && authenticator.get().canLoginViaAccessKey();
	}

	/**
	 * Returns whether the given user is a technical user. A user is considered to be a technical user, if the user
	 * is able to login using an access key but not able to interactively log in.
	 */
	public static boolean isTechnicalUser(@Nullable User user) {
		Optional<IUserAuthenticator> authenticator = getUserAuthenticator(user);
		return authenticator.isPresent() && authenticator.get().canLoginViaAccessKey()
				&& !authenticator.get().allowsInteractiveLogin();
	}

	/**
	 * Goes through the singleton, so it sets up the authenticators if that has not happened yet.
	 */
	private static Optional<IUserAuthenticator> getUserAuthenticator(@Nullable User user) {
		if (user == null || user.getAuthenticator() == null) {
			return Optional.empty();
		}
		return Optional
				.ofNullable(AuthenticationManager.getInstance().getAuthenticator(getAuthenticatorName(user.getAuthenticator())));
	}
}
