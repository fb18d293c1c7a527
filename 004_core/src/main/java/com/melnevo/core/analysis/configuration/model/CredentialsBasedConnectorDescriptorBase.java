package com.melnevo.core.analysis.configuration.model;

import com.google.common.base.Preconditions;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ICredentialsBasedConnectorDescriptor;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Connector descriptor base that takes a reference to an account and validates it (default
 * implementation).
 */
@SuppressWarnings("checkstyle:AbstractClassName")
public abstract class CredentialsBasedConnectorDescriptorBase extends ConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/** Placeholder for missing accountIdentifier. */
	public static final @VisibleForTesting String UNAVAILABLE_ACCOUNT_IDENTIFIER = "account identifier unavailable";

	/** Account identifier to use. */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	private @Nullable AccountCredentials accountIdentifier;

	/**
	 * With this constructor the account stays null until it is set as a config option. Resolving
	 * credentials before then throws IllegalStateException.
	 */
	protected CredentialsBasedConnectorDescriptorBase(IConnectorEnum<?> connectorEnum, EConnectorType connectorType) {
		super(connectorEnum, connectorType);
	}

	protected CredentialsBasedConnectorDescriptorBase(
			IConnectorEnum<?> connectorEnum,
			EConnectorType connectorType,
			@Nullable AccountCredentials credentials
	) {
		super(connectorEnum, connectorType);
		this.accountIdentifier = credentials;
	}

	/**
	 * Resolves the {@link ExternalCredentials}.
	 *
	 * @throws ConnectorValidationException if no such account exists or it cannot be loaded
	 * @throws IllegalStateException if the account reference or its identifier is {@code null}
	 */
	protected ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException {
		String message = "Can not resolve credentials when %s is null.";
		// A missing account is a programming or state error, not a validation failure, so it
		// throws IllegalStateException rather than ConnectorValidationException.
		Preconditions.checkState(accountIdentifier != null, message.formatted("accountIdentifier"));
		String credentialsName = accountIdentifier.getAccountIdentifier();
		Preconditions.checkState(credentialsName != null, message.formatted("credentialsName"));

		try {
			// This needs init to have run first. Otherwise getContext throws
			// IllegalStateException.
			ExternalCredentials credentials = getContext().getExternalCredentialsProvider()
					.getExternalCredentials(credentialsName);
			// An unknown account name comes back as null and is reported as a validation failure.
			if (credentials == null) {
				throw new ConnectorValidationException("No such account: " + credentialsName);
			}
			return credentials;
		} catch (StorageException e) {
			throw new ConnectorValidationException("Unable to load account: " + credentialsName, e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// This runs after the identifier check, so a bad identifier is reported without attempting
		// any network access.
		validateConnectionAndAuthenticationUsingExternalCredentials();
	}

	/**
	 * Validates connection and authentication.
	 *
	 * @throws ConnectorValidationException if the validation fails.
	 */
	@SuppressWarnings("RedundantThrows")
	protected void validateConnectionAndAuthenticationUsingExternalCredentials() throws ConnectorValidationException {
		ExternalCredentials externalCredentials = resolveExternalCredentials();
		String url = getUrlFromCredentials(externalCredentials);

		validateHttpConnection(url);
		// Connectivity is checked before authentication, so an unreachable host is reported as a
		// connection error, not as bad credentials.
		validateAccountDetails(url, externalCredentials.username, externalCredentials.password);
	}

	/**
	 * Returns the URL of the given credentials, optionally without trailing slash.
	 */
	protected final String getUrlFromCredentials(ExternalCredentials externalCredentials)
			throws ConnectorValidationException {
		String url = externalCredentials.uri;
		if (shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}
		return url;
	}

	/**
	 * Check if basic HTTP connectivity to the URL is possible.
	 *
	 * @throws ConnectorValidationException if the connector cannot be reached
	 */
	protected void validateHttpConnection(String url) throws ConnectorValidationException {
		try {
			// A malformed URL throws MalformedURLException, an IOException, so it is reported as
			// "Could not connect". Only opening the connection is tested, with no request or
			// response check.
			URL testUrl = new URL(url);
			URLConnection connection = testUrl.openConnection();
			connection.connect();
		} catch (IOException e) {
			throw new ConnectorValidationException("Could not connect to: " + url, e);
		}
	}

	/** Returns whether trailing slashes should be stripped from the given URL.  */
	protected boolean shouldStripTrailingSlashFromUrl() {
		return false;
	}

	/**
	 * Validate the account details (e.g. with an HTTPClient).
	 */
	protected abstract void validateAccountDetails(
			String url,
			String username,
			String password
	) throws ConnectorValidationException;

	@Override
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String uri) {
		// Nothing to do.
	}

	@Override
	public String getAccountIdentifier() {
		// Returns a fixed placeholder text, rather than null, when no account or no identifier is
		// set.
		return Optional.ofNullable(accountIdentifier).map(AccountCredentials::getAccountIdentifier)
				.orElse(UNAVAILABLE_ACCOUNT_IDENTIFIER);
	}
}
