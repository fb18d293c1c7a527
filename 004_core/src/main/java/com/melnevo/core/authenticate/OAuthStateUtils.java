package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.index.OAuthStateIndex;

import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Utility class for generating and validating OAuth CSRF tokens.
 * Provides secure generation of CSRF tokens and validation methods
 * to prevent Cross-Site Request Forgery attacks during OAuth flows.
 */
public final class OAuthStateUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * 32 bytes encode to 43 URL-safe Base64 characters without padding.
	 */
	private static final int TOKEN_BYTE_LENGTH = 32; // 256 bits
	/**
	 * One generator is shared by all calls, so seeding cost is paid only once.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private OAuthStateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Generates a secure OAuth request identifier.
	 * Creates a cryptographically secure random token used to identify individual OAuth request/response pairs.
	 *
	 * @return A Base64 URL-safe encoded random token suitable for use as a request identifier
	 */
	public static String generateOAuthRequestId() {
		return generateSecureRandomToken();
	}

	/**
	 * Generates a secure CSRF token for OAuth requests.
	 * Creates a cryptographically secure random token used to prevent CSRF attacks
	 * in OAuth flows by allowing validation of the authorization response.
	 *
	 * @return A Base64 URL-safe encoded random token suitable for use as a CSRF token
	 */
	public static String generateCSRFToken() {
		return generateSecureRandomToken();
	}

	/**
	 * Generates a cryptographically secure random token.
	 * Creates a random token suitable for use as request identifiers or CSRF protection tokens.
	 *
	 * @return A Base64 URL-safe encoded random token
	 */
	private static @NonNull String generateSecureRandomToken() {
		byte[] randomBytes = new byte[TOKEN_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(randomBytes);

		// Use Base64 URL-safe encoding to avoid characters that need URL encoding
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
		CCSMAssert.isNotNull(token, "Generated token must not be null");
		return token;
	}

	/**
	 * Validates the format of a state parameter.
	 * Ensures the state parameter has the expected format and length.
	 *
	 * @param csrfToken The state parameter to validate
	 *
	 * @return true if the state parameter has a valid format
	 */
	public static boolean hasValidTokenFormat(@Nullable String csrfToken) {
		// Expected format: URL-safe Base64 encoded 256-bit token without padding
		return !StringUtils.isEmpty(csrfToken) && csrfToken.length() >= 20 && csrfToken.length() <= 100;
	}

	/**
	 * Stores a CSRF token associated with a session context.
	 */
	public static void storeCsrfToken(@NonNull String csrfToken, String sessionId, OAuthStateIndex oauthStateIndex) throws StorageException {
		oauthStateIndex.storeState(csrfToken, sessionId);
	}

	/**
	 * Validates a CSRF token against the current session context.
	 *
	 * @param csrfToken            The CSRF token to validate
	 * @param currentSessionContext The current session context from the cookie
	 * @throws IllegalArgumentException if the token is invalid or session context doesn't match
	 */
	public static void validateCsrfToken(@Nullable String csrfToken, String currentSessionContext, @NonNull OAuthStateIndex oauthStateIndex) throws StorageException {
		// Only the first 8 characters of each value are logged, so full tokens never show up in
		// the logs.
		LOGGER.debug("Validating CSRF token: token={}..., cookieSessionId={}...",
			csrfToken != null ? csrfToken.substring(0, Math.min(8, csrfToken.length())) : "null",
			currentSessionContext.substring(0, Math.min(8, currentSessionContext.length())));

		// Check if token is empty
		if (StringUtils.isEmpty(csrfToken)) {
			LOGGER.error("Empty CSRF token received.");
			throw new IllegalArgumentException("Empty CSRF security token.");
		}

		// Check token format
		if (!hasValidTokenFormat(csrfToken)) {
			LOGGER.error("Invalid CSRF token format received: token length={}", csrfToken.length());
			throw new IllegalArgumentException("Invalid security token format.");
		}

		// Look up the stored session context and validate atomically
		String storedSessionContext = oauthStateIndex.validateAndConsume(csrfToken);
		if (storedSessionContext == null) {
			LOGGER.error("CSRF token validation failed: token not found or expired");
			throw new IllegalArgumentException("Security token expired or invalid.");
		}

		// Verify that the session context matches
		if (!currentSessionContext.equals(storedSessionContext)) {
			LOGGER.error("CSRF token validation failed: session mismatch. Expected: {}..., Got: {}...",
				storedSessionContext.substring(0, Math.min(8, storedSessionContext.length())),
				currentSessionContext.substring(0, Math.min(8, currentSessionContext.length())));
			throw new IllegalArgumentException("Session mismatch.");
		}
	}
}
