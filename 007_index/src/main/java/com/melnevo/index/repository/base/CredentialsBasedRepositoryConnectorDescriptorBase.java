/*
 * Describes a repository connector that logs in with a stored account: the account's base URI plus
 * an optional path suffix form the repository URI. resolveExternalCredentials looks the account up
 * through the context's credentials provider. getRepositoryUri joins that URI with the suffix and
 * normalises it through parseUri, and validate then checks the result, probing HTTP(S) hosts and
 * local directories. Subclasses tighten the rules by overriding validUriProtocol and
 * fallbackUriProtocol, and setCommonParameters hands the account and suffix on to the trigger.
 */
package com.melnevo.index.repository.base;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ICredentialsBasedConnectorDescriptor;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.rest.client.HttpClientUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/** Base class for {@link ConnectorDescriptorBase} that use credentials to log in to a repository. */
public abstract class CredentialsBasedRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase
		implements ICredentialsBasedConnectorDescriptor {

	/** The account whose credentials should be used when connecting to the repository. */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** The suffix to append to the base URL of the server to access the project's repository. */
	@ConfigExposed(name = "Path suffix", description = "The suffix to append to the base URL of the repository.")
	private String pathSuffix = "";

	/**
	 * Matches the name under which pathSuffix is exposed in the configuration.
	 */
	public static final String PATH_SUFFIX_OPTION = "Path suffix";

	public static final String EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE = "External accounts not found: ";

	protected CredentialsBasedRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType,
                                                                String defaultBranchName) {
		super(connectorType, defaultBranchName);
	}

	/**
	 * A missing account and a storage failure both surface as ConnectorValidationException, so
	 * validation callers deal with one exception type. A missing account yields
	 * EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE followed by the account name.
	 */
	protected ExternalCredentials resolveExternalCredentials() throws ConnectorValidationException {
		try {
			String credentialsName = accountIdentifier.getAccountIdentifier();
			ExternalCredentials externalCredentials = getContext().getExternalCredentialsProvider().getExternalCredentials(credentialsName);
			if (externalCredentials == null) {
				throw new ConnectorValidationException(EXTERNAL_CREDENTIALS_NOT_FOUND_ERROR_MESSAGE + credentialsName);
			}
			return externalCredentials;
		} catch (StorageException e) {
			throw new ConnectorValidationException("Error initializing account based repository from account " + accountIdentifier.getAccountIdentifier() + ": " + e.getMessage(), e);
		}
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder,
                                       ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The name matches the optional "account-identifier" step parameter of
		// AccountBasedRepositoryConnectorBase, which the step uses to fetch the credentials from
		// the external credentials index.
		triggerBuilder.setTriggerParameter("account-identifier", getAccountIdentifier());
		triggerBuilder.setTriggerParameter("path-suffix", getPathSuffix());
		super.setCommonParameters(triggerBuilder, triggerCreator);
	}

    protected static String concatenateNonEmptyWithSlash(String... itemsToConcatenate) {
		return ConnectorUtils.concatenateNonEmptyWithSlash(itemsToConcatenate);
    }

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Building the URI already looks up the account, so a missing account fails validation
		// here, before any URI check runs.
		URI uri = getRepositoryUri();
		// validateUri must run before the switch because it rejects a null or empty scheme, and
		// switching on a null string would throw a NullPointerException.
		validateUri(uri);
		// Schemes other than http, https and file are accepted without a connection check once
		// validateUri has passed them.
		switch (uri.getScheme()) {
			case "http", "https" -> validateHttpConnection(uri);
			case "file" -> validateFileConnection(uri);
			default -> {
				// Nothing can be validated here.
			}
		}
	}

	private void validateUri(URI uri) throws ConnectorValidationException {
		String protocol = uri.getScheme();
		if (StringUtils.isEmpty(protocol)) {
			throw new ConnectorValidationException("No URL protocol specified.");
		}
		// The default predicate accepts any scheme; subclasses override validUriProtocol to
		// restrict it.
		if (!validUriProtocol().test(protocol)) {
			throw new ConnectorValidationException("Invalid URL protocol '" + protocol + "'.");
		}
		// Rejects a URI that has a scheme but an empty scheme-specific part, leaving nothing to
		// connect to.
		if (uri.getSchemeSpecificPart().isEmpty()) {
			throw new ConnectorValidationException("Invalid empty URL path in '" + uri + "'.");
		}
	}

	/**
	 * Parses the given String as an URI applying common fixes.
	 */
	protected final URI parseUri(String uri) throws ConnectorValidationException {
		try {
			URI parsedUri = UrlUtils.parseUri(UrlUtils.ensureParseable(uri));
			// A URI without a scheme either gets the subclass's fallback protocol or is rejected
			// as missing a protocol.
			if (parsedUri.getScheme() == null) {
				parsedUri = useFallbackProtocol(parsedUri);
			}
			if (parsedUri.getAuthority() == null) {
				// It is possible that someone entering the git URL left out the `//` between scheme (protocol) and host.
				// In these cases, Java's toUrl will assign the hostname (e.g. 'example.com') as the protocol and the
				// host field will be null. Try to restore the proper URL structure.
				parsedUri = new URI(parsedUri.getScheme(), "", parsedUri.getPath(), parsedUri.getQuery(), parsedUri.getFragment());
			}
			return parsedUri;
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL format.", e);
		}
	}

	private URI useFallbackProtocol(URI uriWithoutProtocol) throws ConnectorValidationException {
		// parseUri calls this only when the scheme is null, and a java.net.URI is absolute exactly
		// when it has a scheme. This branch is therefore reached only from a call outside that
		// null-scheme case, not through user input.
		if (uriWithoutProtocol.isAbsolute()) {
			// The URI is absolute (= starts with a protocol like `http://`), but has not matched a protocol pattern before.
			throw new AssertionError("Attempting to apply the fallback protocol to an absolute URI.");
		}
		String fallbackProtocol = fallbackUriProtocol().orElseThrow(
				() -> new ConnectorValidationException("The URL '" + uriWithoutProtocol + "' is missing a protocol."));
		String authority = uriWithoutProtocol.getAuthority();
		// The multi-argument URI constructor rejects a relative path combined with a scheme, so
		// the path gets a leading slash. For example, "repo/project" becomes "/repo/project" under
		// the fallback scheme.
		String path = StringUtils.ensureStartsWith(uriWithoutProtocol.getPath(), "/");
		String query = uriWithoutProtocol.getQuery();
		String fragment = uriWithoutProtocol.getFragment();
		try {
			return new URI(fallbackProtocol, authority, path, query, fragment);
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL format.", e);
		}
	}

	protected Predicate<String> validUriProtocol() {
		return p -> true;
	}

	/**
	 * Empty by default, so a URI without a scheme fails validation unless a subclass names a
	 * protocol to assume.
	 */
	protected java.util.Optional<String> fallbackUriProtocol() {
		return java.util.Optional.empty();
	}

	protected void validateHttpConnection(URI uri) throws ConnectorValidationException {
		try {
			// UnknownHostException is an IOException, so it is caught first to give the more
			// specific message. IllegalArgumentException comes from URI.toURL when the URI is not
			// absolute.
			HttpClientUtils.checkHttpConnection(uri.toURL());
		} catch (UnknownHostException e) {
			throw new ConnectorValidationException("Unknown host '" + uri.getHost() + "'. Is the URL correct?", e);
		} catch (IOException | IllegalArgumentException e) {
			throw new ConnectorValidationException("Could not connect to " + uri + ". Reason: " + e.getMessage(), e);
		}
	}

	protected void validateFileConnection(URI parsedUri) throws ConnectorValidationException {
		CCSMAssert.isTrue("file".equals(parsedUri.getScheme()),
				() -> String.format("Expected \"%s\" to be have a file scheme", parsedUri));
		// Path.of(URI) needs a file-scheme URI, which the assertion above guarantees.
		Path path = Path.of(parsedUri).toAbsolutePath();
		// Files.notExists returns false when existence cannot be determined; the directory check
		// below then reports the failure. The checks run in order, so the message names the first
		// condition that fails.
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

	public String getPathSuffix() {
		return pathSuffix;
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		return parseUri(concatenateNonEmptyWithSlash(resolveExternalCredentials().uri, getPathSuffix()));
    }

	@TestOnly
	public void setAccountIdentifierForTesting(AccountCredentials accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
    }

	@TestOnly
	public void setPathSuffixForTesting(String pathSuffix) {
		// A null argument leaves the current suffix, initially the empty string, in place.
		if (pathSuffix != null) {
			this.pathSuffix = pathSuffix;
		}
	}

	public String getAccountIdentifier() {
		// The same name is passed to the trigger as "account-identifier" in setCommonParameters.
		return accountIdentifier.getAccountIdentifier();
	}
}
