package com.melnevo.core.authenticate;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utilities for generating random strings, encrypting data etc.
 */
public final class SecurityUtils {

	/** Pattern used to remove hyphens etc. from random strings. */
	private static final Pattern UNDERSCORE_OR_HYPHEN = Pattern.compile("[_-]");

	/** Whether to disable the redirect to HTTPS feature. */
	public static final String DISABLE_HTTPS_REDIRECT_SYSTEM_PROPERTY = "com.melnevo.ssl.disable-redirect";

	/** Whether to disable the HSTS feature. */
	public static final String DISABLE_HSTS_SYSTEM_PROPERTY = "com.melnevo.ssl.disable-hsts";

	/**
	 * The trailing space is part of the prefix, so "Bearer" or "Basic" with no space are not
	 * matched.
	 */
	private static final String BEARER_AUTHENTICATION_PREFIX = "Bearer ";
	private static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";
	/**
	 * use ISO8859-1 as default encoding for the authentication strings to simplify
	 * configuring shells for testing Basic auth logins. Otherwise, we'd have to use
	 * externalized passwords or quote UTF-8 characters.
	 */
	private static final Charset AUTHENTICATION_DEFAULT_ENCODING = StandardCharsets.ISO_8859_1;

	/** The username-password separator for Basic authentication. */
	/* package */ static final String USERNAME_PASSWORD_SEPARATOR = ":";

	/** RNG. */
	private static final SecureRandom RANDOM;

	static {
		try {
			// The algorithm is named explicitly, so a JVM lacking it fails once at class loading
			// instead of on each call.
			RANDOM = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("Standard secure random algorithm SAH1PRNG not found!", e);
		}
	}

	/** Returns a random string with given length. */
	public static String getRandomString(int length) {
		CCSMAssert.isTrue(length > 0, "Length must be positive");

		// Twice the requested length in bytes yields about 2.7 base64 characters per requested
		// character, leaving a surplus after '_' and '-' are removed; for length 16, 32 bytes give
		// 43 characters.
		byte[] randomBytes = new byte[length * 2];
		RANDOM.nextBytes(randomBytes);

		String encoded = Base64.encodeBase64URLSafeString(randomBytes);
		// remove problematic characters
		encoded = UNDERSCORE_OR_HYPHEN.matcher(encoded).replaceAll("");

		// Only a result made almost entirely of '_' and '-' falls short; the retry draws new bytes
		// and repeats until enough remain.
		if (encoded.length() < length) {
			// extremely unlikely edge case -> try again (we need to return a non-null
			// result)
			return getRandomString(length);
		}
		return encoded.substring(0, length);
	}

	/**
	 * Generates the value for a 'Authorization' header using 'Basic' authentication.
	 */
	public static String getBasicAuthenticationHeader(String username, String accessKey) {
		String userAndPass = username + USERNAME_PASSWORD_SEPARATOR + accessKey;
		// The credentials are encoded as ISO-8859-1, matching the decoding in
		// getBasicAuthenticationCredentials, so characters outside Latin-1 do not round-trip.
		byte[] encoded = Base64.encodeBase64(userAndPass.getBytes(AUTHENTICATION_DEFAULT_ENCODING));
		// Base64 output is pure ASCII, so decoding it as UTF-8 gives the same characters as any
		// ASCII-compatible charset.
		return BASIC_AUTHENTICATION_PREFIX + new String(encoded, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the name (first) and secret (second) from a 'Authorization' header that uses 'Basic' authentication.
	 * Returns null if the header is null or does not have the "Basic " prefix.
	 */
	public static Pair<String, String> getBasicAuthenticationCredentials(String authHeader) {
		if (authHeader == null || !authHeader.startsWith(BASIC_AUTHENTICATION_PREFIX)) {
			return null;
		}

		String userAndPass = StringUtils.stripPrefix(authHeader, BASIC_AUTHENTICATION_PREFIX);
		byte[] decoded = Base64.decodeBase64(userAndPass);
		return splitUsernameAndPassword(new String(decoded, AUTHENTICATION_DEFAULT_ENCODING));
	}

	/* package */ static Pair<String, String> splitUsernameAndPassword(String combined) {
		// The limit of 2 splits only at the first colon, so a password may contain colons while a
		// username may not.
		String[] parts = combined.split(USERNAME_PASSWORD_SEPARATOR, 2);
		// A decoded value without any colon yields a single part, and this access then throws
		// instead of returning null.
		return new Pair<>(parts[0], parts[1]);
	}

	/**
	 * Converts the given char array to a byte array in UTF-8 encoding.
	 */
	public static byte @Nullable [] asByteArray(char[] password) {
		if (password == null) {
			return null;
		}
		CharBuffer charBuffer = CharBuffer.wrap(password);
		ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
		// The buffer's backing array may be larger than the encoded content, so only the range
		// from position to limit is copied.
		byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
		// The whole backing array is zeroed, including bytes outside the copied range, so only the
		// returned array still holds the secret.
		Arrays.fill(byteBuffer.array(), (byte) 0);
		// make sure no copy of the secret part of the byte array is left, even at the
		// position or after the limit
		return bytes;
	}

	/**
	 * Extracts all Bearer tokens from the given Authorization header. Multiple authentication methods are separated by
	 * commas.
	 */
	public static List<String> extractBearerTokens(@Nullable String authHeader) {
		if (authHeader == null) {
			return List.of();
		}

		List<String> tokens = new ArrayList<>();

		// Each comma-separated entry is stripped before the prefix test, so "Basic x, Bearer y"
		// yields "y"; a null header gives an empty immutable list.
		for (String authMethod : authHeader.split(",")) {
			authMethod = authMethod.strip();
			if (authMethod.startsWith(BEARER_AUTHENTICATION_PREFIX)) {
				tokens.add(authMethod.substring(BEARER_AUTHENTICATION_PREFIX.length()));
			}
		}

		return tokens;
	}

	/** Private constructor to prevent instantiation of this utility class. */
	private SecurityUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
