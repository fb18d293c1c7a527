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
 * Utility class for OAuth state management operations including token
 * generation, validation, and storage.
 *
 * <p>
 * This class provides a secure and centralized approach to OAuth state
 * management:
 * </p>
 * <ul>
 *   <li><strong>Token generation:</strong> Cryptographically secure random token creation</li>
 *   <li><strong>Token validation:</strong> Format validation and integrity checking</li>
 *   <li><strong>State storage:</strong> Storage of token-session mappings</li>
 *   <li><strong>Token consumption:</strong> Single-use token lifecycle management</li>
 * </ul>
 *
 * <p>
 * The CSRF (Cross-Site Request Forgery) protection is achieved through
 * state tokens that are generated for each authorization request and validated
 * upon callback.
 * </p>
 *
 */
public final class OAuthStateUtils {

	/** Logger instance for this class */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of random bytes used for generated tokens */
	private static final int TOKEN_BYTE_LENGTH = 32; // 32 bytes = 256 bits

	/**
	 * One shared generator is used for every token.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	/**
	 * Private constructor to prevent instantiation.
	 */
	private OAuthStateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Generates a cryptographically secure OAuth request ID.
	 *
	 * @return a URL-safe OAuth request ID token
	 */
	public static String generateOAuthRequestId() {
		return generateSecureRandomToken();
	}

	/**
	 * Generates a cryptographically secure CSRF token.
	 *
	 * @return a URL-safe CSRF token
	 */
	public static String generateCSRFToken() {
		return generateSecureRandomToken();
	}

	/**
	 * Generates a secure random token using the platform's secure random generator.
	 *
	 * @return a base64-encoded URL-safe token
	 */
	private static @NonNull String generateSecureRandomToken() {
		// 32 random bytes encode to 43 URL-safe Base64 characters without padding, which fits
		// within the 20 to 100 bounds of hasValidTokenFormat.
		byte[] randomBytes = new byte[TOKEN_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(randomBytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
		CCSMAssert.isNotNull(token, "Generated token must not be null");
		return token;
	}

	/**
	 * Validates the format of a CSRF token. Tokens must be non-empty and have a
	 * reasonable length.
	 *
	 * @param token the CSRF token to validate
	 * @return true if the token format is valid
	 */
	public static boolean hasValidTokenFormat(@Nullable String token) {
		// Both length bounds are inclusive. Generated tokens are always 43 characters long.
		return !StringUtils.isEmpty(token) && token.length() >= 20 // Minimum reasonable length
				&& token.length() <= 100; // Maximum reasonable length
	}

	/**
	 * Stores a CSRF token with session context for later validation.
	 *
	 * @param csrfToken    the CSRF token to store
	 * @param sessionId    the session ID
	 * @param stateStorage storage for token-session mapping
	 * @throws StorageException if token cannot be stored
	 */
	public static void storeCsrfToken(@NonNull String csrfToken, String sessionId, OAuthStateIndex stateStorage)
			throws StorageException {
		stateStorage.storeState(csrfToken, sessionId);
	}

	/**
	 * Validates a CSRF token against stored session data.
	 *
	 * <p>
	 * This method performs several security validations:
	 * <ul>
	 *   <li>Token format validation</li>
	 *   <li>Token existence in storage (single-use)</li>
	 *   <li>Session context verification (matching session)</li>
	 * </ul>
	 * </p>
	 *
	 * <p>
	 * The token is consumed from storage during validation to prevent
	 * replay attacks.
	 * </p>
	 *
	 * @param csrfToken             the CSRF token to validate
	 * @param currentSessionContext the current session context
	 * @param stateStorage          storage for token-session mapping
	 * @throws StorageException if there's an error accessing the token storage
	 * @throws IllegalArgumentException if the token is invalid or doesn't match the
	 *                                  session context
	 */
	public static void validateCsrfToken(@Nullable String csrfToken, String currentSessionContext,
			@NonNull OAuthStateIndex stateStorage) throws StorageException {
		// Validate token format
		if (StringUtils.isEmpty(csrfToken)) {
			LOGGER.error("Empty CSRF token received.");
			throw new IllegalArgumentException("Empty CSRF security token.");
		}

		// Runs after the empty check, so csrfToken is non-null when its length is logged.
		if (!hasValidTokenFormat(csrfToken)) {
			LOGGER.error("Invalid CSRF token format received: token length={}", csrfToken.length());
			throw new IllegalArgumentException("Invalid security token format.");
		}

		// Validate and consume the token (single-use for security)
		String storedSessionContext = stateStorage.validateAndConsume(csrfToken);
		// A null result is treated as a missing or expired token.
		if (storedSessionContext == null) {
			LOGGER.error("CSRF token validation failed: token not found or expired");
			throw new IllegalArgumentException("Security token expired or invalid.");
		}

		// Verify session context matches
		if (!currentSessionContext.equals(storedSessionContext)) {
			LOGGER.error("CSRF token validation failed: session mismatch.");
			throw new IllegalArgumentException("Session mismatch.");
		}
	}

}
