package com.melnevo.index.apple.idms.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.time.DateTimeException;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents a Melnevo Token derived from an HMAC token.
 */
public record AppleA3Token(@JsonProperty("token") String token) {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String INVALID_TOKEN_FORMAT_ERROR = "A3 token format incorrect. Not logging by default, as this is an authentication secret. Turn on debug logging for more information.";

	/**
	 * Parsing with an assumed expected token format, with the colons being used as separator. The token format is
	 * expected as 'A3 Token = <HMAC Token>:<nonce>:<Expiry Timestamp>:<Context Version>'. The expiry timestamp being a
	 * UTC timestamp with milliseconds
	 */
	private Instant parseExpiryTimestamp() {
		// Splits on every colon, so a token whose parts themselves contain a colon yields more
		// than four pieces and fails the check below.
		String[] parts = token.split(":");
		LOGGER.debug("Parsing A3 token '{}' with expected format 'A3 Token = <HMAC Token>:<nonce>:<Expiry Timestamp>:<Context Version>'", token);
		// Only the part count is checked; the HMAC, nonce and context version are not validated
		// here, only the third part is read.
		CCSMAssert.isTrue(parts.length == 4, INVALID_TOKEN_FORMAT_ERROR);
		String timestamp = parts[2];
		try {
			return Instant.ofEpochMilli(Long.parseLong(timestamp));
		} catch (NumberFormatException | DateTimeException e) {
			// Parse failures become an AssertionError that reuses the generic message, so the
			// secret token never reaches the exception text.
			throw new AssertionError(INVALID_TOKEN_FORMAT_ERROR, e);
		}
	}

	/**
	 * Expiry is taken from the token itself, so a malformed token fails here rather than producing
	 * an access token without expiry.
	 */
	public AccessTokenIndex.AccessToken toAccessToken() {
		return new AccessTokenIndex.AccessToken(token, parseExpiryTimestamp());
	}
}
