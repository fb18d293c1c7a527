package com.melnevo.index.repository.git;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Provides username and password to JGit if needed. Answers all yes/no
 * questions with yes.
 */
@NullMarked
public final class MelnevoGitCredentialsProvider extends UsernamePasswordCredentialsProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The private Key (option) used for authentication. */
	private final @Nullable GitPrivateKeyOption privateKeyOption;

	/**
	 * Constructor.
	 *
	 * @param username Can be null or empty string. In this case an empty username will be used, which
	 *                 is suitable for connections that use an API key which does not require a
	 *                 username.
	 * @param password Can be null or empty string. In this case an empty password will be used, which
	 *                 is suitable for connections that do not use any authentication or use an API
	 *                 key for the username.
	 */
	public MelnevoGitCredentialsProvider(@Nullable String username, @Nullable String password, @Nullable GitPrivateKeyOption privateKeyOption) {
		// Null inputs become empty strings before reaching the superclass. A username containing
		// ':' is replaced by "", so "alice:token" ends up as an empty username.
		super(getValidUsernameOrEmpty(StringUtils.emptyIfNull(username)), StringUtils.emptyIfNull(password));
		this.privateKeyOption = privateKeyOption;
	}

	/**
	 * @return a credentials provider with empty username and password and no
	 * private key.
	 */
	public static MelnevoGitCredentialsProvider createEmptyProvider() {
		return new MelnevoGitCredentialsProvider(null, null, null);
	}

	private static String getValidUsernameOrEmpty(String username) {
		// A username containing ':' is assumed to belong to an API key connection,
		// which does not require a username.
		if (username.contains(":")) {
			LOGGER.info(
					"Dropping username '{}' since it contains the character ':'. "
							+ "This assumes this Git connection uses an API key which does not require a username.",
					username);
			return "";
		}
		return username;
	}

	@Override
	public boolean supports(CredentialItem... items) {
		// Returns true only if every item is supported. Yes/no items are always accepted, and any
		// other item type defers to the superclass, so an unsupported item makes the whole request
		// unsupported.
		return Arrays.stream(items).allMatch(item -> item instanceof CredentialItem.YesNoType || super.supports(item));
	}

	@Override
	public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
		LOGGER.traceEntry("Getting credentials for URI '{}'. Credential items: [{}]", uri,
				Arrays.stream(items).map(Object::toString).map(StringUtils::surroundWithSingleQuotes)
						.collect(Collectors.joining(", ")));

		for (CredentialItem item : items) {
			if (item instanceof CredentialItem.YesNoType) {
				/* Always answer yes/no questions with yes */
				((CredentialItem.YesNoType) item).setValue(true);
			} else {
				// Each non-yes/no item is passed to the superclass on its own, so the yes/no items
				// in the same request do not reach it. The superclass result is only logged, and
				// this method still returns true.
				LOGGER.traceExit(super.get(uri, item));
			}
		}
		// Reports success even if the superclass could not fill an item. Callers must check each
		// item's value rather than relying on this return value.
		return LOGGER.traceExit(true);
	}

	/**
	 * Retrieves username.
	 */
	public @Nullable String getUsername(URI location) {
		CredentialItem.Username userCredentials = new CredentialItem.Username();
		get(GitUtils.toURIish(location), userCredentials);

		// The value is null if no username was filled in. A filled value, which may be empty, is
		// returned as a String.
		return Optional.ofNullable(userCredentials.getValue()).map(String::valueOf).orElse(null);
	}

	/**
	 * Retrieves password.
	 */
	public @Nullable String getPassword(URI location) {
		CredentialItem.Password passwordCredentials = new CredentialItem.Password();
		get(GitUtils.toURIish(location), passwordCredentials);

		return Optional.ofNullable(passwordCredentials.getValue()).map(String::valueOf).orElse(null);
	}

	/**
	 * Retrieves SSH private Key.
	 */
	public @Nullable String getSshPrivateKey() {
		if (privateKeyOption == null) {
			return null;
		} else {
			return privateKeyOption.privateKey;
		}
	}

	/**
	 * Retrieves the SSH private Key password if not empty. Else takes password using {@link #getPassword(URI)}.
	 */
	public @Nullable String getSshPrivateKeyPassword(URI location) {
		// An empty passphrase is treated the same as having no key option. In both cases the
		// regular password is used as the passphrase.
		if (privateKeyOption == null || StringUtils.isEmpty(privateKeyOption.privateKeyPassphrase)) {
			return getPassword(location);
		} else {
			return privateKeyOption.privateKeyPassphrase;
		}
	}
}
