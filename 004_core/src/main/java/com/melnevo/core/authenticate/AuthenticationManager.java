package com.melnevo.core.authenticate;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A singleton managing user authenticators.
 */
public class AuthenticationManager {

	/** URL of the login page relative to the context root. */
	public static final String LOGIN_PAGE_URL = "login";

	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton's instance or null if every instance is destroyed. */
	private static AuthenticationManager instance;

	/**
	 * All loaded authenticator classes. Every class may only be loaded once.
	 */
	private final Set<Class<? extends IUserAuthenticator>> authenticatorClasses = new HashSet<>();

	/**
	 * The authenticators with their names as keys.
	 */
	private final HashMap<String, IUserAuthenticator> authenticators = new HashMap<>();

	/** Constructor to init the registered authenticator classes */
	private AuthenticationManager() {
		// Only records the classes; instances are made lazily by setupAuthenticators on first use.
		ClassIndexUtils.getConcreteSubclasses(IUserAuthenticator.class)
				.forEach(this::registerAuthenticator);
	}

	/**
	 * Returns the singleton's instance. If no instance was initialized automatically initializes an instance.
	 */
	public static synchronized AuthenticationManager getInstance() {
		// Synchronized so concurrent first callers share one instance.
		if (instance == null) {
			instance = new AuthenticationManager();
		}
		return instance;
	}

	/** Destroys the singleton's instance if it exists. */
	public static synchronized void destroyInstance() {
		// The next getInstance call builds a new manager and scans the classes again.
		instance = null;
	}

	/**
	 * @return the names of all potential authentication instances of each available authenticator.
	 */
	public synchronized Set<String> getAuthenticatorNames(ServerOptionIndex index) throws StorageException {
		setupAuthenticators();
		Set<String> authNames = new HashSet<>();
		for (IUserAuthenticator authenticator : authenticators.values()) {
			authNames.addAll(authenticator.getAllNames(index));
		}
		return authNames;
	}

	/**
	 * Returns the authenticator name for a given authenticator instance string in a user attribute.
	 */
	public static String getAuthenticatorName(String authentication) {
		// Limit 2 keeps any further colons in the remainder, so "a:b:c" gives name "a".
		String[] authenticatorParts = authentication.split(":", 2);
		return authenticatorParts[0];
	}

	/**
	 * Returns the authenticator with a specific name if exists.
	 */
	public synchronized IUserAuthenticator getAuthenticator(String name) {
		setupAuthenticators();
		if (authenticators.containsKey(name)) {
			return authenticators.get(name);
		}
		return null;
	}

	/**
	 * Registers a new authenticator class.
	 */
	private void registerAuthenticator(Class<? extends IUserAuthenticator> authenticatorClass) {
		// Registration is only allowed before setupAuthenticators has filled the authenticator
		// map.
		CCSMAssert.isFalse(isInitialized(),
				"This method may not be called after using it for authentication.");
		authenticatorClasses.add(authenticatorClass);
	}

	/**
	 * @return true iff the {@link AuthenticationManager} was already initialized.
	 */
	public synchronized boolean isInitialized() {
		// Initialization is inferred from a non-empty map; if no class could be instantiated,
		// setup is retried on every call.
		return !authenticators.isEmpty();
	}

	/**
	 * Authenticates a user with his desired username and password. If a user was registered for this query it is returned,
	 * otherwise it is null.
	 * 
	 * If shouldLogFailedLogin is false details on failed logins will not be written to the log.
	 * 
	 * Otherwise, information about failed logins may be logged to the server log, but the password must not be.
	 */
	public synchronized User authenticate(String username, byte[] password, UserIndex userIndex,
										  ServerOptionIndex optionIndex, boolean shouldLogFailedLogin) throws StorageException {
		setupAuthenticators();
		// Unknown users are rejected before any authenticator is consulted; the name is escaped
		// before logging so it cannot forge log lines.
		User user = userIndex.getUser(username);
		if (user == null) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '{}'. No user registered with this name.",
						StringEscapeUtils.escapeJava(username));
			}
			return null;
		}
		if (authenticate(username, password, optionIndex, user, shouldLogFailedLogin)) {
			return user;
		}
		return null;
	}

	/**
	 * Authenticates the user.
	 */
	private boolean authenticate(String username, byte[] password, ServerOptionIndex optionIndex, User user,
								 boolean shouldLogFailedLogin) throws StorageException {
		String authenticatorString = user.getAuthenticator();
		String[] authenticatorParts = authenticatorString.split(":", 2);
		// An unknown authenticator name means the stored string is treated as malformed and the
		// login fails.
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		if (authenticator == null) {
			if (shouldLogFailedLogin) {
				LOGGER.warn(
						"Login failed for user '{}'. Malformed authenticator string in escaped format: '{}'.",
						StringEscapeUtils.escapeJava(username), StringEscapeUtils.escapeJava(user.getAuthenticator()));
			}
			return false;
		}
		// Without a colon the authenticator name itself is passed on as the authentication part.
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
	 * Instantiates all registered authenticator classes unless this was already done.
	 */
	private synchronized void setupAuthenticators() {
		if (isInitialized()) {
			return;
		}
		for (Class<? extends IUserAuthenticator> authenticatorClass : authenticatorClasses) {
			try {
				// Requires a public no-argument constructor; classes lacking one are logged and
				// skipped.
				IUserAuthenticator authenticator = authenticatorClass.getConstructor().newInstance();
				// Classes reporting the same identifier overwrite each other; the last one
				// iterated wins, in HashSet order.
				authenticators.put(authenticator.getAuthenticatorIdentifier(), authenticator);
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Could not implement authenticator from class " + authenticatorClass,
						e);
			}
		}
	}

	/**
	 * Unsynchronized, but it only goes through the synchronized getAuthenticator.
	 */
	public boolean authenticatorAllowsLogin(String authenticatorName) {
		IUserAuthenticator authenticator = getAuthenticator(authenticatorName);
		return authenticator != null && authenticator.allowsLogin();
	}

	/**
	 * Takes an authenticator property and cleans it according to the corresponding authenticator class.
	 *
	 * @return the cleaned authenticator property, only the authenticator name if the authenticator is unknown or has no
	 * further part, or null if the input is null.
	 */
	public @Nullable String sanitizeAuthenticator(String authenticatorString) {
		if (authenticatorString == null) {
			return null;
		}
		String[] authenticatorParts = authenticatorString.split(":", 2);
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		// The remainder is cleaned only by a known authenticator; otherwise just the name is kept.
		// For example "x:secret" with an unknown "x" yields "x".
		if (authenticator != null && authenticatorParts.length >= 2) {
			return authenticatorParts[0] + ":" + authenticator.sanitizeAuthenticator(authenticatorParts[1]);
		}
		return authenticatorParts[0];
	}

	/** Returns true if the user is of the DenyAll authenticator. */
	public static boolean isDenyAll(User user) {
		// Compares only the part before the first colon, so any suffix after "DenyAll:" still
		// matches.
		return user != null && "DenyAll".equals(getAuthenticatorName(user.getAuthenticator()));
	}

}
