package com.melnevo.core.authenticate.openid;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.JwtUtils;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.service.authenticate.IOpenIdRestClient;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.time.Duration;
import java.util.Date;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * Token manager for OIDC ID tokens. The container manages this service as {@code @ApplicationScoped}; in
 * tests, a manually created instance can be used via the test constructor.
 */
@ApplicationScoped
public class OidcTokenManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Buffer time before token expiration to trigger proactive refresh. */
	private static final Duration REFRESH_BUFFER = Duration.ofMinutes(1);

	@Inject
	private OpenIdSessionIndex openIdSessionIndex;

	@Inject
	private ServerOptionIndex optionIndex;

	@Inject
	private SessionIndex sessionIndex;

	@Inject
	private IJwkSourceResolver jwkSourceResolver;

	public OidcTokenManager() {
	}

	/**
	 * Direct constructor for use in tests with manually created dependencies.
	 */
	@TestOnly
	public OidcTokenManager(
		OpenIdSessionIndex openIdSessionIndex, SessionIndex sessionIndex,
		ServerOptionIndex optionIndex, IJwkSourceResolver jwkSourceResolver
	) {
		this.openIdSessionIndex = openIdSessionIndex;
		this.sessionIndex = sessionIndex;
		this.optionIndex = optionIndex;
		this.jwkSourceResolver = jwkSourceResolver;
	}

	/**
	 * Returns a valid ID token for the given user, refreshing it if necessary.
	 *
	 * @param username       the username for whom the ID token should be returned
	 * @param openIdConfigId the ID of the OIDC config that will be used to refresh the ID token if necessary
	 * @return an Optional containing the valid (not expired) JWT, or empty if refresh failed or no refresh
	 * token available
	 * @throws ServiceCallException if an error occurs during token retrieval or refresh
	 */
	public Optional<JWT> getValidIdToken(String username, String openIdConfigId) throws ServiceCallException {
		// The lock key is per user, so concurrent requests for one user refresh at most one at a
		// time and a second caller sees the token stored by the first, while different users do
		// not block each other.
		return openIdSessionIndex.computeLocked(
			"refresh-token-" + username, () -> getOrRefreshIdToken(username, openIdConfigId));
	}

	/**
	 * Internal method that retrieves or refreshes an ID token for a user. This method is called by
	 * {@link #getValidIdToken(String, String)} and must be executed within a lock.
	 *
	 * @param username       the username for whom the token should be retrieved
	 * @param openIdConfigId the ID of the OIDC config that will be used to refresh the ID token if necessary
	 * @return an Optional containing the valid token, or empty if refresh failed
	 * @throws ServiceCallException if an error occurs during token retrieval or refresh
	 */
	private Optional<JWT> getOrRefreshIdToken(String username, String openIdConfigId) throws ServiceCallException {
		try {
			// A missing ID token is treated as an error rather than an empty result, because an
			// OIDC session is expected to always hold one.
			Optional<String> optToken = openIdSessionIndex.getIdTokenForUser(username);
			if (optToken.isEmpty()) {
				throw new ServiceCallException(
					"Failed to retrieve existing ID token. " +
						"This hints at an inconsistent database state. The requesting user should log out and try again.");
			}
			JWT jwt = JWTParser.parse(optToken.get());

			// Counts as expired up to one minute early, so a token with 30 seconds left is
			// refreshed now instead of failing mid-request.
			if (isTokenExpired(jwt)) {
				LOGGER.info("ID token expired for user {}. Attempting to refresh.", username);
				return refreshIdToken(username, openIdConfigId, jwt);
			}

			return Optional.of(jwt);
		} catch (StorageException e) {
			throw new ServiceCallException("Failed to retrieve ID token from session: " + e.getMessage(), e);
		} catch (ParseException e) {
			throw new ServiceCallException(
				"Failed to parse already existing ID token. " +
					"This hints at an inconsistent database state. The requesting user should log out and try again.",
				e);
		}
	}

	private static boolean isTokenExpired(JWT jwt) {
		try {
			// A token without an expiration claim yields null here and fails with a
			// NullPointerException, which is not caught.
			Date expirationTime = jwt.getJWTClaimsSet().getExpirationTime();
			return expirationTime.toInstant().isBefore(DateTimeUtils.now().plus(REFRESH_BUFFER));
		} catch (ParseException e) {
			// Parsing the claims of an already parsed token is not expected to fail; if assertions
			// do not abort, the token is treated as still valid.
			CCSMAssert.fail("Already parsed token was parsed again and it failed: ", e);
			return false;
		}
	}

	/**
	 * Refreshes the ID token for the given user using the stored refresh token.
	 *
	 * @param username           the username
	 * @param openIdConfigId     ID of the OpenID configuration to use to refresh
	 * @param existingIdentityToken the current identity token, used for claim verification
	 * @return an Optional containing the refreshed token
	 * @throws ServiceCallException if refresh fails
	 */
	private Optional<JWT> refreshIdToken(
		String username, String openIdConfigId, JWT existingIdentityToken
	)
		throws ServiceCallException {
		try {
			Optional<String> optRefreshToken = openIdSessionIndex.getRefreshTokenForUser(username);
			if (optRefreshToken.isEmpty()) {
				LOGGER.warn("No refresh token available for user {}. Cannot refresh ID token.", username);
				// No refresh token means the expired token cannot be renewed; callers get an empty
				// result instead of an exception.
				return Optional.empty();
			}

			// Get OIDC configuration
			OpenIdAuthenticationOption oidcConfig = getOpenIdAuthenticationOption(openIdConfigId);
			if (oidcConfig == null) {
				LOGGER.error("OpenID authentication option not found for config ID: {}", openIdConfigId);
				return Optional.empty();
			}

			// Call the token endpoint
			IOpenIdRestClient restClient = Retrofit
				.builder(oidcConfig.getIssuer())
				.withNoAuthentication()
				.withInteractionLogger(LOGGER)
				.build()
				.create(IOpenIdRestClient.class);

			// Standard OAuth refresh grant, sending client credentials as parameters to the
			// configured token endpoint.
			IOpenIdRestClient.RefreshTokenResponse refreshResponse = restClient.refreshAccessToken(
				oidcConfig.getTokenEndpoint(), "refresh_token", oidcConfig.clientId, oidcConfig.clientSecret,
				optRefreshToken.get()
			);

			// Validate and store the new ID token
			JWT refreshedIdToken = validateAndStoreRefreshedIdToken(username, refreshResponse, oidcConfig,
				existingIdentityToken);
			return Optional.of(refreshedIdToken);

		} catch (StorageException e) {
			throw new ServiceCallException("Failed to refresh ID token: " + e.getMessage(), e);
		} catch (ParseException | MalformedURLException | BadJOSEException | JOSEException e) {
			throw new ServiceCallException("JWT parsing or validation failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Validates and stores the refreshed ID token. If no new ID token is provided in the refresh
	 * response, the existing token is returned unchanged.
	 *
	 * @param username           the username
	 * @param tokenResponse      the refresh token response (may contain null idToken)
	 * @param openIdConfig       the OpenID configuration
	 * @param existingIdentityToken the current identity token, used for claim verification
	 * @return the refreshed ID token, or the existing token if none was returned
	 * @throws StorageException if storage fails
	 */
	private JWT validateAndStoreRefreshedIdToken(
		String username, IOpenIdRestClient.RefreshTokenResponse tokenResponse,
		OpenIdAuthenticationOption openIdConfig, JWT existingIdentityToken
	) throws StorageException, BadJOSEException, ParseException, JOSEException, MalformedURLException {
		// Store the refresh token if one is present
		if (tokenResponse.refreshToken() != null) {
			// The refresh token is stored before the ID token is checked, so a rotated refresh
			// token is kept even if the new ID token later fails verification.
			openIdSessionIndex.storeRefreshTokenForUser(username, tokenResponse.refreshToken());
		}

		// If no new ID token present, return the existing one without any modification
		if (tokenResponse.idToken() == null) {
			// Providers may omit an ID token on refresh; the old, possibly expired token is then
			// returned unchanged and is refreshed again on the next call.
			return existingIdentityToken;
		}

		// Parse and validate the new ID token
		SignedJWT newIdToken = SignedJWT.parse(tokenResponse.idToken());

		// Verify signature using the resolved JWK source
		JWKSource<SecurityContext> jwkSource = jwkSourceResolver.resolve(openIdConfig.jwksUri);
		// Keys come from the cached JWK source for the config's JWKS URI, so new signing keys
		// depend on that source refetching them.
		JWTClaimsSet newClaims = JwtUtils.verifyJwtSignature(newIdToken, jwkSource);

		// Verify refreshed token claims against existing claims using OIDC-specific rules
		JWTClaimsSet previousClaims = existingIdentityToken.getJWTClaimsSet();
		// Must run before storing: a token whose claims do not match the previous session is
		// rejected and the old token stays stored.
		JwtUtils.verifyRefreshedOidcIdTokenClaims(newClaims, previousClaims, openIdConfig);

		// The raw string from the response is stored, not a re-serialised form, so the next read
		// parses exactly what the provider sent.
		openIdSessionIndex.storeIdTokenForUser(username, tokenResponse.idToken());
		LOGGER.info("Updated ID token for user {} after refresh", username);

		return newIdToken;
	}

	/**
	 * Retrieves the OIDC authentication option for the given config ID using the injected
	 * {@link ServerOptionIndex}.
	 *
	 * @param configId the config ID
	 * @return the OpenID authentication option
	 */
	private @Nullable OpenIdAuthenticationOption getOpenIdAuthenticationOption(String configId)
		throws ServiceCallException {
		try {
			// Returns null when no OpenID option exists for this ID; the caller turns that into an
			// empty result.
			return ServerOptionRegistry.getInstance().getServerMultiOption(
				ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(), configId, OpenIdAuthenticationOption.class,
				optionIndex
			);
		} catch (StorageException e) {
			throw new ServiceCallException(
				"Failed to retrieve OpenID authentication option for config ID " + configId + ": " + e.getMessage(), e
			);
		}
	}
}
