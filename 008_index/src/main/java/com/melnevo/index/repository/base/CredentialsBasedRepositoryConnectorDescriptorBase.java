package com.melnevo.index.repository.base;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.rest.client.ProxyAuthenticationUtils;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Convenience base class for implementing a repository connector that fetches code from a source code management tool.
 * It handles loading the {@link ExternalAccount} from the shared configuration specified in the
 * {@code account-identifier} parameter.
 */
public abstract class CredentialsBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** 'Account' option referencing the external account used by this connector. */
	@ConfigExposed(name = "Account", description = "The account for this connector.", required = true, orderingHint = 20)
	protected AccountCredentials accountIdentifier;

	/** Suffix used for {@link #getRepositoryUri()} to generate the suffix of the external account URI */
	@ConfigExposed(name = "Path suffix", description = "The suffix to append to the base URL of the repository.")
	private String pathSuffix = "";
	/** Name of the option for the path suffix. */
	public static final String PATH_SUFFIX_OPTION = "Path suffix";

	/** Error message indicating that no {@link ExternalAccount} with the given name was found. */
	public static final String EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE = "External accounts not found: ";

	/** Constructor */
	protected CredentialsBasedRepositoryConnectorDescriptorBase(
			ERepositoryConnector connectorType, String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/** Resolves the external account by the name given in {@code account-identifier} and returns it. */
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		try {
			String accountName = getAccountIdentifier();
			ExternalAccount externalAccount =
					getContext().getExternalAccountProvider().getExternalAccount(accountName);
			if (externalAccount == null) {
				throw new ConnectorValidationException(EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE + accountName);
			}
			return externalAccount;
		} catch (StorageException e) {
			throw new ConnectorValidationException(
					"Error initializing account based repository from account " + accountIdentifier
							.getAccountIdentifier() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Sets the parameters for the SolmeRio connector to the given {@link TriggerBuilder}.
	 */
	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		triggerBuilder.setTriggerParameter("account-identifier", getAccountIdentifier());
		triggerBuilder.setTriggerParameter("path-suffix", getPathSuffix());
		// Rate limiting is keyed by account identifier, so all connectors sharing one account
		// share one limit.
		triggerBuilder.configureScheduling(config -> config
				.setRemoteResource(new RateLimitableResource(getAccountIdentifier())));

		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	/**
	 * Concatenates the given string values with slash as separator.<br>
	 * See {@link ConnectorUtils#concatenateNonEmptyWithSlash(String...)} for details.
	 */
	protected static String concatenateNonEmptyWithSlash(String... itemsToConcatenate) {
		return ConnectorUtils.concatenateNonEmptyWithSlash(itemsToConcatenate);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		URI uri = getRepositoryUri();
		validateUri(uri);

		// A URI without a scheme never reaches this switch, since validateUri rejects it first.
		// Schemes other than http, https and file pass without a connection check.
		switch (uri.getScheme()) {
			case "http":
			case "https":
				validateHttpConnection(uri);
				break;
			case "file":
				validateFileConnection(uri);
				break;
		}

		// Not implemented for other protocols yet
	}

	private void validateUri(URI uri) throws ConnectorValidationException {
		String protocol = uri.getScheme();
		if (StringUtils.isEmpty(protocol)) {
			throw new ConnectorValidationException("No URL protocol specified.");
		} else if (!validUriProtocol().test(protocol)) {
			throw new ConnectorValidationException("Invalid URL protocol '" + protocol + "'.");
		}

		// Catches inputs such as "https:" whose scheme is present but carry nothing after it.
		if (uri.getSchemeSpecificPart().isEmpty()) {
			throw new ConnectorValidationException("Invalid empty URL path in '" + uri + "'.");
		}
	}

	/**
	 * Parses a URI from a {@link String}. Ensures the URI contains authority part for any scheme. If not given, the
	 * fallback protocol (if defined) will be used. Special tokens in the path (as per
	 * {@link UrlUtils#ensureParseable(String)}) will be escaped.
	 */
	protected final URI parseUri(String uri) throws ConnectorValidationException {
		try {
			// ensureParseable escapes special tokens first so that a raw user path does not fail
			// parsing outright.
			URI parsedUri = UrlUtils.parseUri(UrlUtils.ensureParseable(uri));
			if (parsedUri.getScheme() == null) {
				parsedUri = useFallbackProtocol(parsedUri);
			}
			if (parsedUri.getAuthority() == null) {
				// Ensure that the URI always has an authority, even if it is just the
				//  empty string.
				parsedUri = new URI(parsedUri.getScheme(), "", parsedUri.getPath(), parsedUri.getQuery(),
						parsedUri.getFragment());
			}

			return parsedUri;
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL format.", e);
		}
	}

	/**
	 * If {@code uriWithoutProtocol} has no given protocol, it will be set to the {@link #fallbackUriProtocol()} if it
	 * is defined. Otherwise, a {@link ConnectorValidationException} will be thrown.
	 */
	private URI useFallbackProtocol(URI uriWithoutProtocol) throws ConnectorValidationException {
		// Only reached when getScheme() returned null, so an absolute URI here means the caller
		// broke that precondition.
		if (uriWithoutProtocol.isAbsolute()) {
			throw new AssertionError("Attempting to apply the fallback protocol to an absolute URI.");
		}

		String fallbackProtocol = fallbackUriProtocol().orElseThrow(() -> new ConnectorValidationException(
				"The URL '" + uriWithoutProtocol + "' is missing a protocol."));

		String authority = uriWithoutProtocol.getAuthority();
		// ensure that path starts with '/' to prevent API misuse errors on URI construction from components
		String path = StringUtils.ensureStartsWith(uriWithoutProtocol.getPath(), "/");
		String query = uriWithoutProtocol.getQuery();
		String fragment = uriWithoutProtocol.getFragment();

		try {
			return new URI(fallbackProtocol, authority, path, query, fragment);
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL format.", e);
		}
	}

	/** Validates the protocol portion of a URL. By default, all protocols are considered valid. */
	protected Predicate<String> validUriProtocol() {
		return protocol -> true;
	}

	/** Provides a fallback URI protocol if the given URL uses none. By default no fallback is provided. */
	protected Optional<String> fallbackUriProtocol() {
		return Optional.empty();
	}

	/** Validates that the given URL is a valid HTTP URL and the corresponding host is reachable via HTTP. */
	protected void validateHttpConnection(URI uri) throws ConnectorValidationException {
		LOGGER.debug("Validating HTTP connection to {}", uri);
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// Proxy settings are chosen by scheme, so http and https may go through different proxies.
		ProxyAuthenticationUtils.configureProxyAuthentication(builder, uri.getScheme());

		OkHttpClient client = builder.build();
		// A HEAD request only checks reachability; any HTTP status, including 401 or 404, counts
		// as success, and only connection failures are reported.
		Request request = new Request.Builder().url(uri.toString()).head().build();
		try (Response response = client.newCall(request).execute()) {
			LOGGER.debug("Validated HTTP connection to {}, status={}", uri, response.code());
		} catch (UnknownHostException e) {
			throw new ConnectorValidationException("Unknown host '" + uri.getHost() + "'. Is the URL correct?", e);
		} catch (IOException | IllegalArgumentException e) {
			throw new ConnectorValidationException("Could not connect to " + uri + ". Reason: " + e.getMessage(), e);
		}
	}

	/**
	 * Validates that the given URL is a valid file URL and the file is available on the local file system.
	 */
	protected void validateFileConnection(URI parsedUri) throws ConnectorValidationException {
		CCSMAssert.isTrue("file".equals(parsedUri.getScheme()),
				() -> String.format("Expected \"%s\" to be have a file scheme", parsedUri));

		// Path.of requires a file scheme and otherwise throws, hence the assertion above. Checks
		// run in order: existence, then directory, then readability.
		Path path = Path.of(parsedUri).toAbsolutePath();
		if (Files.notExists(path)) {
			throw new ConnectorValidationException("Path '" + path + "' does not exist.");
		}
		if (!Files.isDirectory(path)) {
			throw new ConnectorValidationException("Path '" + path + "' is not a directory.");
		}
		if (!Files.isReadable(path)) {
			throw new ConnectorValidationException("Path '" + path + "' is not readable.");
		}
	}

	/** Path suffix of the repository (part of the repository URL). */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/**
	 * Returns the URL of the repository, made of the external account's URL and the path suffix.
	 */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		// The account URL and suffix are joined with a single slash, skipping empty parts, then
		// parsed; an empty suffix yields the account URL alone. Each call resolves the account
		// again through the context.
		return parseUri(concatenateNonEmptyWithSlash(resolveExternalAccount().uri, getPathSuffix()));
	}

	/**
	 * Test-only method to set the account identifier during tests.
	 */
	@TestOnly
	public void setAccountIdentifierForTesting(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/**
	 * Test-only method to set the path suffix during tests.
	 */
	@TestOnly
	public void setPathSuffixForTesting(String pathSuffix) {
		// A null suffix is ignored so the field keeps its non-null default of the empty string
		// that concatenation relies on.
		if (pathSuffix != null) {
			this.pathSuffix = pathSuffix;
		}
	}

	/** Returns the account identifier from the configuration. */
	public String getAccountIdentifier() {
		// Throws NullPointerException if no account option has been set.
		return accountIdentifier.getAccountIdentifier();
	}
}
