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
 * Manages ID tokens for Melnevo by checking the expiration of existing tokens and handling refreshing of the tokens
 * if necessary.
 */
@ApplicationScoped
public class OidcTokenManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Time before the actual expiration from which on a token is already treated as expired and gets refreshed.
	 */
	private static final Duration REFRESH_BUFFER = Duration.ofMinutes(1);

	@Inject
	private OpenIdSessionIndex openIdSessionIndex;

	@Inject
	private ServerOptionIndex optionIndex;

	@Inject
	private SessionIndex sessionIndex;

	@Inject
	private IJwkSourceResolver jwkSourceResolver;

	/** CDI constructor */
	public OidcTokenManager() {
	}

	@TestOnly
	public OidcTokenManager(OpenIdSessionIndex openIdSessionIndex, SessionIndex sessionIndex, ServerOptionIndex optionIndex,
							IJwkSourceResolver jwkSourceResolver) {
		this.openIdSessionIndex = openIdSessionIndex;
		this.sessionIndex = sessionIndex;
		this.optionIndex = optionIndex;
		this.jwkSourceResolver = jwkSourceResolver;
	}

	/**
	 * Returns a valid ID token, refreshing it if necessary.
	 *
	 * @return JWT token if a valid token is present or had been refreshed, empty if this is not the case or refreshing
	 * is not possible.
	 * @throws ServiceCallException if the token cannot be retrieved or parsed.
	 */
	public Optional<JWT> getValidIdToken(String username, String openIdConfigId) throws ServiceCallException {
		// Locks per user so that concurrent requests do not refresh the same tokens twice, which
		// could consume a refresh token that the provider rotates.
		return openIdSessionIndex.computeLocked("refresh-token-" + username,
				() -> getOrRefreshIdToken(username, openIdConfigId));
	}

	/**
	 * Retrieves an ID token for the user, refreshing it if it is expired and a valid refresh token is present.
	 *
	 * @param username The username of the user to retrieve the ID token for.
	 */
	private Optional<JWT> getOrRefreshIdToken(String username, String openIdConfigId) throws ServiceCallException {
		try {
			Optional<String> optToken = openIdSessionIndex.getIdTokenForUser(username);
			// An existing session is expected to always hold an ID token, so its absence is
			// reported as an error instead of returning empty.
			if (optToken.isEmpty()) {
				throw new ServiceCallException(
						"Failed to retrieve existing ID token. This hints at an inconsistent database state. The requesting user should log out and try again.");
			}
			JWT jwt = JWTParser.parse(optToken.get());

			// Tokens expiring within REFRESH_BUFFER are refreshed now, so a returned token stays
			// valid for at least about one minute after this call.
			if (isTokenExpired(jwt)) {
				LOGGER.info("ID token expired for user {}. Attempting to refresh.", username);
				return refreshIdToken(username, openIdConfigId, jwt);
			}
			return Optional.of(jwt);
		} catch (StorageException e) {
			throw new ServiceCallException("Failed to retrieve ID token from session: " + e.getMessage(), e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Failed to parse already existing ID token. This hints at an inconsistent database state. The requesting user should log out and try again.",
					e);
		}
	}

	/**
	 * Checks whether the given JWT is expired. A buffer time is added to the current time for this check.
	 */
	public static boolean isTokenExpired(JWT jwt) {
		try {
			Date expirationTime = jwt.getJWTClaimsSet().getExpirationTime();
			// Example: a token expiring at 12:00:30 checked at 12:00:00 counts as expired, because
			// 12:00:30 is before 12:01:00.
			return expirationTime.toInstant().isBefore(DateTimeUtils.now().plus(REFRESH_BUFFER));
		} catch (ParseException e) {
			// this method should only be called after parsing the ID token successfully so this should not happen.
			CCSMAssert.fail("Already parsed token was parsed again and it failed: ", e);
			// Reached only if the assertion does not abort; the token is then treated as not
			// expired.
			return false;
		}
	}

	/**
	 * Refreshes the ID token for the given user and updates the token in the session, along with the refresh token if a
	 * new one is issued.
	 */
	private Optional<JWT> refreshIdToken(String username, String openIdConfigId, JWT existingIdToken)
			throws ServiceCallException {
		try {
			Optional<String> refreshToken = openIdSessionIndex.getRefreshTokenForUser(username);
			// Without a refresh token, an expired ID token cannot be renewed, so callers get empty
			// rather than an exception.
			if (refreshToken.isEmpty()) {
				LOGGER.warn("No refresh token available for user {}. Cannot refresh ID token.", username);
				return Optional.empty();
			}

			OpenIdAuthenticationOption authOption = getOpenIdAuthenticationOption(openIdConfigId);
			if (authOption == null) {
				LOGGER.error("OpenID authentication option not found for config ID: {}", openIdConfigId);
				return Optional.empty();
			}

			// The issuer is used as the base URL, and the token endpoint is passed in with each
			// call.
			IOpenIdRestClient client = Retrofit.builder(authOption.getIssuer()).withNoAuthentication()
					.withInteractionLogger(LOGGER).build().create(IOpenIdRestClient.class);

			IOpenIdRestClient.RefreshTokenResponse tokenResponse = client.refreshAccessToken(
					authOption.getTokenEndpoint(), "refresh_token", authOption.clientId,
					authOption.clientSecret, refreshToken.get());

			// Storage, parsing and signature failures all surface as ServiceCallException, so
			// callers handle a single exception type.
			return Optional.of(validateAndStoreRefreshedIdToken(username, tokenResponse, authOption, existingIdToken));
		} catch (StorageException e) {
			throw new ServiceCallException("Failed to refresh ID token: " + e.getMessage(), e);
		} catch (ParseException | MalformedURLException | BadJOSEException | JOSEException e) {
			throw new ServiceCallException("JWT parsing or validation failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Stores a rotated refresh token even if the ID token later fails validation, because it is
	 * written before the ID token is checked.
	 */
	private JWT validateAndStoreRefreshedIdToken(String username, IOpenIdRestClient.RefreshTokenResponse tokenResponse,
												 OpenIdAuthenticationOption option, JWT existingIdToken)
			throws StorageException, BadJOSEException, ParseException, JOSEException, MalformedURLException {
		// Update refresh token if provided
		if (tokenResponse.refreshToken() != null) {
			openIdSessionIndex.storeRefreshTokenForUser(username, tokenResponse.refreshToken());
		}
		// Update ID token if provided
		if (tokenResponse.idToken() != null) {
			var newIdToken = SignedJWT.parse(tokenResponse.idToken());
			// The new token's signature and claims are verified against the previous token before
			// storage, so an unverified token is never persisted.
			JWKSource<SecurityContext> keySource = jwkSourceResolver.resolve(option.jwksUri);
			JWTClaimsSet newClaims = JwtUtils.verifyJwtSignature(newIdToken, keySource,
					JwtUtils.ID_TOKEN_TYPE_VERIFIER);
			JwtUtils.verifyRefreshedOidcIdTokenClaims(newClaims, existingIdToken.getJWTClaimsSet(), option);
			openIdSessionIndex.storeIdTokenForUser(username, tokenResponse.idToken());
			LOGGER.info("Updated ID token for user {} after refresh", username);
			return newIdToken;
		}
		// Some providers issue no new ID token on refresh; the old, expired token is returned
		// then.
		return existingIdToken;
	}

	private @Nullable OpenIdAuthenticationOption getOpenIdAuthenticationOption(String openIdConfigId)
			throws ServiceCallException {
		try {
			// Returns null when no OpenID option matches the ID; the caller logs this and returns
			// empty.
			return ServerOptionRegistry.getInstance()
					.getServerMultiOption(ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(),
										  openIdConfigId, OpenIdAuthenticationOption.class, optionIndex);

		} catch (StorageException e) {
			throw new ServiceCallException(
					"Failed to retrieve OpenID authentication option for config ID " + openIdConfigId + ": " + e.getMessage(),
					e);
		}
	}

}
