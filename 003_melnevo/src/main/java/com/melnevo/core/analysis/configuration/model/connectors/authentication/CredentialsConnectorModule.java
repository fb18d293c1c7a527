/*
 * Resolves the named external credentials for a connector, normalizes and checks their uri, and
 * can confirm the host is reachable before passing uri, username and password to an injected
 * validation callback. validate runs the steps in order: resolveExternalAccount looks the name up
 * in the provider and rebuilds the credentials with the preprocessed uri, validateHttpConnection
 * opens a URL connection, and only then does the callback run. The account identifier comes from
 * the exposed config option or from the test-only constructors and setter. When it is unset, the
 * lookup uses the UNAVAILABLE_ACCOUNT_IDENTIFIER text as the name.
 */
package com.melnevo.core.analysis.configuration.model.connectors.authentication;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * A module for configurations that need a {@link AccountCredentials}.
 * <p>
 * They also validate that they can connect to the given uri.
 */
public class CredentialsConnectorModule extends ConnectorModuleBase {

	/** Response to indicate an unavailable account identifier. */
	public static final String UNAVAILABLE_ACCOUNT_IDENTIFIER = "account identifier unavailable";

	/** The account identifier for this connector. */
	@ConfigExposed(name = "Account", description = "The account for this connector.", required = true)
	@Nullable
	private AccountCredentials accountIdentifier;

	/** Validates the {@link AccountCredentials} for this connector. */
	private final AccountDetailsValidation accountDetailsValidation;

	private final boolean stripTrailingSlashFromUrl;

	/**
	 * When false, validateHttpConnection returns at once and no network connection is opened
	 * during validation.
	 */
	private final boolean validateConnection;

	public CredentialsConnectorModule(AccountDetailsValidation accountDetailsValidation,
									  boolean stripTrailingSlashFromUrl, boolean validateConnection) {
		this.accountDetailsValidation = accountDetailsValidation;
		this.stripTrailingSlashFromUrl = stripTrailingSlashFromUrl;
		this.validateConnection = validateConnection;
	}

	/**
	 * Turns the connection check on by default; only the three-argument constructor can switch it
	 * off.
	 */
	public CredentialsConnectorModule(AccountDetailsValidation accountDetailsValidation,
									  boolean stripTrailingSlashFromUrl) {
		this(accountDetailsValidation, stripTrailingSlashFromUrl, true);
	}

	/** Constructor for testing purposes. */
	@TestOnly
	public CredentialsConnectorModule(@Nullable AccountCredentials accountIdentifier,
									  AccountDetailsValidation accountDetailsValidation) {
		this.accountDetailsValidation = accountDetailsValidation;
		this.accountIdentifier = accountIdentifier;
		stripTrailingSlashFromUrl = false;
		validateConnection = false;
	}

	/** Constructor for testing purposes. */
	@TestOnly
	public CredentialsConnectorModule(@Nullable AccountCredentials accountIdentifier) {
		// Uses a callback that accepts every account, with no slash stripping and no connection
		// check, so tests can call validate without network access.
		this((uri, username, password) -> {
		}, false, false);
		this.accountIdentifier = accountIdentifier;
	}

	@TestOnly
	public void setExternalAccount(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy creationProxy) throws ProjectConfigurationException {
	}

	@Override
	protected void validate(ConfigurationInitializationContext context) throws ConnectorValidationException {
		ExternalCredentials externalAccount = resolveExternalAccount(context.getExternalCredentialsProvider());
		// The reachability check comes before the callback, so an unreachable host fails with
		// "Could not connect to" before any account details are handed over.
		validateHttpConnection(externalAccount.uri);
		accountDetailsValidation.validate(externalAccount.uri, externalAccount.username, externalAccount.password);
	}

	private String preprocessUri(String uri) throws ConnectorValidationException {
		if (stripTrailingSlashFromUrl) {
			uri = StringUtils.stripSuffix(uri, "/");
		}
		// Checked after the optional strip, so the returned uri is never empty.
		if (StringUtils.isEmpty(uri)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}
		return uri;
	}

	/** Validates that a http connection to the provided uri can be established. */
	private void validateHttpConnection(String uri) throws ConnectorValidationException {
		if (!validateConnection) {
			return;
		}
		try {
			// URI.create throws IllegalArgumentException for bad syntax and toURL does so for
			// relative uris. Both are caught along with IOException and reported as one connection
			// failure.
			URL url = URI.create(uri).toURL();
			URLConnection connection = url.openConnection();
			connection.connect();
		} catch (IOException | IllegalArgumentException e) {
			throw new ConnectorValidationException("Could not connect to: " + uri, e);
		}
	}

	/** Resolves the given {@link AccountCredentials} and throws an appropriate exception if resolution fails. */
	public ExternalCredentials resolveExternalAccount(IExternalCredentialsProvider externalAccountProvider)
			throws ConnectorValidationException {
		try {
			String credentialsName = getCredentialsName();
			// A missing entry becomes a StorageException, so it and any StorageException from the
			// provider end up wrapped in the same ConnectorValidationException.
			ExternalCredentials account = Optional.ofNullable(externalAccountProvider.getExternalCredentials(credentialsName))
					.orElseThrow(() -> new StorageException(
							"Credentials with name '%s' not found.".formatted(credentialsName)));
			// A fresh ExternalCredentials carries the preprocessed uri. The empty-uri error from
			// preprocessUri is not a StorageException, so it propagates unwrapped.
			return new ExternalCredentials(account.credentialsName, preprocessUri(account.uri), account.username,
					account.password, account.connectorTypeInfo);
		} catch (StorageException e) {
			throw new ConnectorValidationException("Failed to resolve external accounts.", e);
		}
	}

	public String getCredentialsName() {
		return Optional.ofNullable(accountIdentifier)
				.map(AccountCredentials::getAccountIdentifier)
				.orElse(UNAVAILABLE_ACCOUNT_IDENTIFIER);
	}

	/**
	 * Callers implement this as a lambda; validate passes the resolved password as the apiKey
	 * argument.
	 */
	@FunctionalInterface
	public interface AccountDetailsValidation {

		/** Validates account by throwing an exception if appropriate. */
		void validate(String uri, String username, String apiKey) throws ConnectorValidationException;
	}

}
