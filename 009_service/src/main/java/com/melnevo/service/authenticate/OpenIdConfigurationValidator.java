package com.melnevo.service.authenticate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.rest.client.Retrofit;

import java.util.Optional;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Validates an OIDC provider configuration.
 * <p>
 * Checks performed:
 * <ol>
 *   <li>(optional) Provider discovery endpoint is reachable and endpoint URLs match the discovery document</li>
 *   <li>Client credentials are valid (via the Client Credentials grant)</li>
 * </ol>
 * <p>
 * When no client secret is configured, the validation instead checks that the discovery endpoint advertises support
 * for public clients.
 * <p>
 * Each check only produces an error when it is definitively sure something is wrong. All ambiguous results are
 * logged as debug information and not reported as errors.
 */
public class OpenIdConfigurationValidator {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maximum time to wait for the OpenID provider during configuration validation.
	 */
	private static final int VALIDATION_TIMEOUT_SECONDS = 5;

	private static final String CLIENT_CREDENTIALS_GRANT = "client_credentials";

	private static final String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
	private static final String ERROR_INVALID_CLIENT = "invalid_client";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private OpenIdConfigurationValidator() {
	}

	/**
	 * @return null if everything is fine, otherwise an error message describing the misconfiguration
	 */
	public static @Nullable String validate(OpenIdAuthenticationOption option) {
		// The read timeout bounds each provider call so a hanging provider cannot stall validation
		// for longer than VALIDATION_TIMEOUT_SECONDS per request.
		IOpenIdRestClient client = Retrofit.builder(option.getIssuer()).withNoAuthentication()
				.withReadTimeout(VALIDATION_TIMEOUT_SECONDS).withInteractionLogger(LOGGER).build()
				.create(IOpenIdRestClient.class);

		IOpenIdRestClient.@Nullable OpenIdEndpointInfo discoveryInfo;
		try {
			discoveryInfo = client.getConfiguration();
		} catch (ServiceCallException e) {
			// Only an SSL failure during discovery is fatal, since it will also break every later
			// call; any other failure just skips the endpoint comparison.
			Optional<String> sslError = getSslError(e);
			if (sslError.isPresent()) {
				return sslError.get();
			}
			LOGGER.debug("OIDC discovery endpoint not reachable, skipping discovery validation. Cause: {}",
					e.getMessage());
			// A null here makes both the endpoint comparison and the public client check skip, so
			// only the credential check remains.
			discoveryInfo = null;
		}

		if (discoveryInfo != null) {
			String endpointError = validateEndpointsAgainstDiscovery(option, discoveryInfo);
			if (endpointError != null) {
				return endpointError;
			}
		}

		// Runs even when discovery failed; the method itself returns no error without a discovery
		// document, keeping ambiguous results out of the error path.
		String publicClientError = validatePublicClientSupport(discoveryInfo, option);
		if (publicClientError != null) {
			return publicClientError;
		}

		// Order matters: endpoint errors are reported before credential errors, so a wrong token
		// endpoint is named as such rather than as bad credentials.
		return validateCredentials(client, option);
	}

	private static @Nullable String validatePublicClientSupport(
			IOpenIdRestClient.@Nullable OpenIdEndpointInfo discoveryInfo, OpenIdAuthenticationOption option) {
		// Public clients can only be judged from discovery data; without a secret and without
		// discovery, nothing is reported.
		if (!option.hasClientSecret() && discoveryInfo != null) {
			if (!discoveryInfo.supportsPublicClients()) {
				return "Client secret is empty, but the provider does not advertise support for public clients";
			}
		}

		return null;
	}

	private static @Nullable String validateCredentials(IOpenIdRestClient client, OpenIdAuthenticationOption option) {
		// Without a secret the Client Credentials grant cannot be attempted, so public clients are
		// never checked here.
		if (!option.hasClientSecret()) {
			return null;
		}
		try {
			client.requestClientCredentialsToken(option.getTokenEndpoint(), CLIENT_CREDENTIALS_GRANT, option.clientId,
					option.clientSecret);
		} catch (ServiceCallException e) {
			return handleCredentialFailure(e);
		}
		return null;
	}

	/**
	 * Evaluates a service call failure from the token endpoint to determine if it indicates invalid credentials.
	 * Returns an error message if credentials are definitively invalid, null otherwise.
	 */
	private static @Nullable String handleCredentialFailure(ServiceCallException e) {
		// SSL failures win over the HTTP status, since the status code is not meaningful when the
		// handshake failed.
		Optional<String> sslError = getSslError(e);
		if (sslError.isPresent()) {
			return sslError.get();
		}

		int status = e.getStatusCode();

		if (status == 401) {
			// A 401 from the token endpoint is treated as rejected client credentials.
			LOGGER.error("Validation of OIDC configuration failed!", e);
			return "Client credentials are invalid. The token endpoint returned 401 Unauthorized.";
		}

		if (status == 400) {
			// For a 400 status, only the 'invalid_client' error code is treated as invalid credentials.
			String oauthError = parseOAuthErrorCode(e.getResponseBody());
			if (ERROR_INVALID_CLIENT.equals(oauthError)) {
				LOGGER.error("Validation of OIDC configuration failed!", e);
				return "Client credentials are invalid. The token endpoint returned \"" + ERROR_INVALID_CLIENT + "\".";
			}
			if (ERROR_UNSUPPORTED_GRANT_TYPE.equals(oauthError)) {
				// The provider does not support the grant type, so the credentials could not be checked.
				LOGGER.debug(
						"Provider does not support client_credentials grant, skipping credential verification.");
				return null;
			}
		}

		// Any other response is inconclusive and not reported as an error.
		LOGGER.debug("Credential verification inconclusive, skipping. Status: {}, Cause: {}", status, e.getMessage());
		return null;
	}

	/**
	 * Returns null for an empty body, invalid JSON or a non-text "error" field, so callers only
	 * match exact OAuth error codes.
	 */
	private static @Nullable String parseOAuthErrorCode(@Nullable String responseBody) {
		if (StringUtils.isEmpty(responseBody)) {
			return null;
		}
		try {
			JsonNode node = MAPPER.readTree(responseBody);
			JsonNode errorNode = node.get("error");
			return errorNode != null && errorNode.isTextual() ? errorNode.asText() : null;
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	/**
	 * Compares the endpoint URLs from the discovery endpoint with the ones in the authentication option.
	 */
	private static @Nullable String validateEndpointsAgainstDiscovery(OpenIdAuthenticationOption option,
			IOpenIdRestClient.OpenIdEndpointInfo discovery) {
		// Each value is compared by exact string equality; a trailing slash or case difference
		// counts as a mismatch.
		if (discovery.issuer == null) {
			return "The discovery endpoint did not return an issuer. The provider's configuration may be invalid.";
		}
		// Checks run in the order issuer, authorization, token, JWKS, and only the first mismatch
		// is reported.
		if (!discovery.issuer.equals(option.getIssuer())) {
			return "Issuer mismatch: the provider's discovery endpoint reports the issuer as \""
					+ discovery.issuer + "\", but the configured value is \"" + option.getIssuer() + "\".";
		}

		if (discovery.authorizationEndpoint == null) {
			return "The discovery endpoint did not return an authorization endpoint. The provider's configuration may be invalid.";
		}
		if (!discovery.authorizationEndpoint.equals(option.getAuthorizationEndpoint())) {
			return "Authorization endpoint mismatch: the provider's discovery endpoint reports \""
					+ discovery.authorizationEndpoint + "\", but the configured value is \""
					+ option.getAuthorizationEndpoint() + "\".";
		}

		if (discovery.tokenEndpoint == null) {
			return "The discovery endpoint did not return a token endpoint. The provider's configuration may be invalid.";
		}
		if (!discovery.tokenEndpoint.equals(option.getTokenEndpoint())) {
			return "Token endpoint mismatch: the provider's discovery endpoint reports \""
					+ discovery.tokenEndpoint + "\", but the configured value is \"" + option.getTokenEndpoint()
					+ "\".";
		}
		// The JWKS URI is optional: when none is configured only a warning is logged and
		// discovery's value is ignored.
		if (StringUtils.isEmpty(option.getJwksUri())) {
			LOGGER.warn(
					"No JWKS URI configured for issuer '{}'. Token signature validation is disabled. It is strongly recommended to configure a JWKS URI. This will become mandatory in a future release.",
					option.getIssuer());
		} else {
			if (discovery.jwksUri == null) {
				return "The discovery endpoint did not return a JWKS endpoint. The provider's configuration may be invalid.";
			}
			if (!discovery.jwksUri.equals(option.getJwksUri())) {
				return "JWKS endpoint mismatch: the provider's discovery endpoint reports \"" + discovery.jwksUri
						+ "\", but the configured value is \"" + option.getJwksUri() + "\".";
			}
		}
		return null;
	}

	/**
	 * Walks the exception cause chain looking for an SSLException. Returns an error message if one is found, empty
	 * otherwise.
	 */
	private static Optional<String> getSslError(Throwable e) {
		Throwable current = e;
		// Walks the whole cause chain because the SSLException is usually wrapped by the HTTP
		// client and the service call layer.
		while (current != null) {
			if (current instanceof SSLException) {
				return Optional.of("SSL error when connecting to the OpenID provider: " + current.getMessage()
						+ ". Please check that the provider's certificate is trusted by the Melnevo server's JVM.");
			}
			current = current.getCause();
		}
		return Optional.empty();
	}
}
