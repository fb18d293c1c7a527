/*
 * Supplies Git credentials from a fixed username and password, answers yes to every yes/no prompt,
 * and adds an optional SSH private key with its passphrase. The get-based accessors build one
 * credential item, fill it through get and unwrap its value.
 */
package com.melnevo.index.repository.git;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/** Provides username and password for a URIisch */
public final class MelnevoGitCredentialsProvider extends UsernamePasswordCredentialsProvider {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * May be null; both SSH accessors then fall back, to null for the key and to the general
	 * password for the passphrase.
	 */
	private final @Nullable GitPrivateKeyOption privateKeyOption;

	/** Constructor. */
	public MelnevoGitCredentialsProvider(String username, String password,
			@Nullable GitPrivateKeyOption privateKeyOption) {
		super(username, password);
		this.privateKeyOption = privateKeyOption;
	}

	/** {@inheritDoc} */
	@Override
	public boolean supports(CredentialItem... items) {
		// An empty item list yields true; one item that is neither a yes/no question nor supported
		// by the parent class makes the whole request unsupported.
		for (CredentialItem item : items) {
			if (item instanceof CredentialItem.YesNoType) {
				continue;
			}
			if (super.supports(item)) {
				continue;
			}
			return false;
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
		LOGGER.traceEntry("Getting credentials for URI '{}'. Credential items: [{}]", uri,
				Arrays.stream(items).map(Object::toString).map(StringUtils::surroundWithSingleQuotes)
						.collect(Collectors.joining(", ")));
		for (CredentialItem item : items) {
			if (item instanceof CredentialItem.YesNoType) {
				CredentialItem.YesNoType yesNoQuestion = (CredentialItem.YesNoType) item;
				// Every yes/no prompt is answered with yes, so no such question can stop the
				// connection.
				yesNoQuestion.setValue(true);
				continue;
			}
			// Each remaining item is filled by the parent class on its own; its boolean result is
			// only traced, and the method returns true unless the parent throws.
			LOGGER.traceExit(super.get(uri, item));
		}
		return LOGGER.traceExit(true);
	}

	/**
	 * Returns the username
	 */
	public String getUsername(URI location) {
		CredentialItem.Username userCredentials = new CredentialItem.Username();
		this.get(GitUtils.toURIish(location), userCredentials);
		// The filled value goes through String.valueOf, which also turns a character-array
		// password into a String; an unset value yields null.
		return Optional.ofNullable(userCredentials.getValue())
				.map(String::valueOf)
				.orElse(null);
	}

	/**
	 * Returns the password
	 */
	public String getPassword(URI location) {
		CredentialItem.Password passwordCredentials = new CredentialItem.Password();
		this.get(GitUtils.toURIish(location), passwordCredentials);
		return Optional.ofNullable(passwordCredentials.getValue())
				.map(String::valueOf)
				.orElse(null);
	}

	/** Returns the private key to authenticate via SSH. */
	public @Nullable String getSshPrivateKey() {
		if (privateKeyOption == null) {
			return null;
		}
		return privateKeyOption.privateKey;
	}

	/**
	 * Returns the password of the private key to authenticate via SSH. If this option was not set, it is assumed to be
	 * identical to the general password.
	 */
	public @Nullable String getSshPrivateKeyPassword(URI location) {
		// An empty passphrase counts as unset, just like a missing option.
		if (privateKeyOption == null || StringUtils.isEmpty(privateKeyOption.privateKeyPassphrase)) {
			return getPassword(location);
		}
		return privateKeyOption.privateKeyPassphrase;
	}
}
