package com.melnevo.core.analysis.configuration.model.connectors.authentication;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Connector module that points at a stored external account by name and, on validation, resolves
 * it, optionally checks the server is reachable, then runs a connector-specific check on the
 * details.
 */
public class CredentialsConnectorModule extends ConnectorModuleBase {

	/** Credentials name used when no account identifier is set. */
	public static final String UNAVAILABLE_ACCOUNT_IDENTIFIER = "account identifier unavailable";

	/**
	 * Null until configured; getCredentialsName then falls back to UNAVAILABLE_ACCOUNT_IDENTIFIER,
	 * so resolution fails with "not found" instead of a null lookup.
	 */
	@ConfigExposed(name = "Account", description = "The account for this connector.", required = true)
	private @Nullable AccountCredentials accountIdentifier;

	/** Interface that will be called with the current account details to validate them. */
	private final AccountDetailsValidation accountDetailsValidation;

	/**
	 * If true, url ending with '/' will be stripped.
	 */
	private final boolean stripTrailingSlashFromUrl;

	/**
	 * Whether the validate method should try to connect to the server. This should be turned off if the server
	 * doesn't support that kind of access.
	 */
	private final boolean validateConnection;

	/**
	 * Creates a new credentials connector with the given validation.
	 *
	 * @param accountDetailsValidation  Validation that will be used to validate the user input. This can be used to
	 *                                  perform additional server-specific validation steps if required.
	 * @param stripTrailingSlashFromUrl Whether the user supplied url should have trailing slashes removed before being
	 *                                  returned.
	 * @param validateConnection        Whether the module should try to connect to the server or not.
	 */
	public CredentialsConnectorModule(AccountDetailsValidation accountDetailsValidation,
			boolean stripTrailingSlashFromUrl, boolean validateConnection) {
		this.accountDetailsValidation = accountDetailsValidation;
		this.stripTrailingSlashFromUrl = stripTrailingSlashFromUrl;
		this.validateConnection = validateConnection;
	}

	/**
	 * @see #CredentialsConnectorModule(AccountDetailsValidation, boolean, boolean)
	 */
	public CredentialsConnectorModule(AccountDetailsValidation accountDetailsValidation,
			boolean stripTrailingSlashFromUrl) {
		this(accountDetailsValidation, stripTrailingSlashFromUrl, true);
	}

	/** For testing purposes only. */
	@TestOnly
	public CredentialsConnectorModule(@Nullable AccountCredentials accountIdentifier,
			AccountDetailsValidation accountDetailsValidation) {
		this.accountDetailsValidation = accountDetailsValidation;
		this.accountIdentifier = accountIdentifier;
		stripTrailingSlashFromUrl = false;
		validateConnection = false;
	}

	/** For testing purposes only. */
	@TestOnly
	public CredentialsConnectorModule(@Nullable AccountCredentials accountIdentifier) {
		// The no-op validation lets tests resolve accounts without any server-specific checks.
		accountDetailsValidation = (url, username, password) -> {
		};
		this.accountIdentifier = accountIdentifier;
		stripTrailingSlashFromUrl = false;
		validateConnection = false;
	}

	@TestOnly // only for testing purposes
	public void setExternalAccount(AccountCredentials credentials) {
		accountIdentifier = credentials;
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		/* nothing to configure for this type of connector */
	}

	@Override
	protected void validate(ConfigurationInitializationContext context) throws ConnectorValidationException {
		ExternalAccount externalAccount = resolveExternalAccount(context.getExternalAccountProvider());
		// The reachability check runs before the custom validation, so a server that cannot be
		// reached is reported as a connection error rather than as bad credentials.
		validateHttpConnection(externalAccount.uri);
		accountDetailsValidation.validate(externalAccount.uri, externalAccount.username, externalAccount.password);
	}

	private String preprocessUri(String uri) throws ConnectorValidationException {
		if (stripTrailingSlashFromUrl) {
			uri = StringUtils.stripSuffix(uri, "/");
		}
		if (StringUtils.isEmpty(uri)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}
		return uri;
	}

	/** Tests the connection to the given URL, throwing a {@link ConnectorValidationException} on failure. */
	private void validateHttpConnection(String url) throws ConnectorValidationException {
		// Disabled for servers that cannot be reached with a plain URL connection, and always
		// disabled by the test constructors.
		if (!validateConnection) {
			return;
		}

		try {
			// A malformed URL throws MalformedURLException, an IOException, so it is reported as a
			// connection failure like an unreachable host.
			URL testUrl = new URL(url);
			URLConnection connection = testUrl.openConnection();
			connection.connect();
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to: " + url, e);
		}
	}

	/**
	 * Resolve the {@link ExternalAccount} that is referenced by this connector's configuration. This will fail if
	 * there is no external account that matches the given identifier.
	 */
	public ExternalAccount resolveExternalAccount(IExternalAccountProvider externalAccountProvider)
			throws ConnectorValidationException {
		try {
			String accountName = getCredentialsName();
			// A missing account is raised as StorageException so that it shares the single
			// wrapping catch below with real storage failures.
			ExternalAccount externalAccount = ObjectUtils.requireNonNullElseThrow(
					externalAccountProvider.getExternalAccount(accountName),
					() -> new StorageException("Credentials with name '%s' not found.".formatted(accountName)));

			// A new instance is built so that the URI preprocessing affects only the returned
			// copy; the stored account keeps its original URI.
			return new ExternalAccount(externalAccount.accountName, preprocessUri(externalAccount.uri),
					externalAccount.username, externalAccount.password, externalAccount.connectorTypeInfo);
		} catch (StorageException e) {
			throw new ConnectorValidationException("Failed to resolve external accounts.", e);
		}
	}

	public String getCredentialsName() {
		return Optional.ofNullable(accountIdentifier).map(AccountCredentials::getAccountIdentifier)
				.orElse(UNAVAILABLE_ACCOUNT_IDENTIFIER);
	}

	/**
	 * Interface representing an additional validation step that should be performed on the user input.
	 *
	 * @see #CredentialsConnectorModule(AccountDetailsValidation, boolean)
	 */
	@FunctionalInterface
	public interface AccountDetailsValidation {
		/**
		 * Validates the user supplied account details, throwing if anything is off.
		 *
		 * @param url      The URL to the server, guaranteed to be non-empty.
		 * @param username The username supplied by the user.
		 * @param password The password supplied by the user.
		 * @throws ConnectorValidationException Thrown if the account details are not valid.
		 */
		void validate(String url, String username, String password) throws ConnectorValidationException;
	}

}
