package com.melnevo.core.authenticate;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities to support security related actions. */
public class SecurityUtils {

    /**
     * System property to disable the redirect to HTTPS.
     */
    public static final String DISABLE_HTTPS_REDIRECT_SYSTEM_PROPERTY = "com.melnevo.ssl.disable-redirect";

    /**
     * System property to disable HSTS.
     */
    public static final String DISABLE_HSTS_SYSTEM_PROPERTY = "com.melnevo.ssl.disable-hsts";

    /** The standard prefix for basic authentication. */
    private static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";

    /** The default encoding used in HTTP authentication. */
    private static final Charset AUTHENTICATION_DEFAULT_ENCODING = StandardCharsets.ISO_8859_1;

    /** The separator between username and password in basic authentication */
    /* package */ static final String USERNAME_PASSWORD_SEPARATOR = ":";

    /** Cached {@link SecureRandom} instance */
    private static final SecureRandom RANDOM = getSecureRandom();

    /** Returns a {@link SecureRandom} instance */
    private static SecureRandom getSecureRandom() {
        try {
            // Asks for this algorithm by name; if the runtime lacks it, class initialization fails
            // with an AssertionError.
            return SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError("Standard secure random algorithm SAH1PRNG not found!", e);
        }
    }

    /** Returns a secure random string of the given length. */
    public static String getRandomString(int length) {
        CCSMAssert.isTrue(length > 0, "Length must be positive");
        // Twice the needed bytes are drawn so that, after removing '_' and '-', enough characters
        // usually remain; 8 requested gives 16 bytes, about 22 characters.
        byte[] randomBytes = new byte[length * 2];
        RANDOM.nextBytes(randomBytes);
        String encoded = Base64.encodeBase64URLSafeString(randomBytes);
        // Leaves only letters and digits.
        encoded = encoded.replaceAll("[_-]", "");
        if (encoded.length() < length) {
            // Very unlikely to happen, but just in case, let's retry.
            return getRandomString(length);
        }
        // Takes the first length characters, so the result is always exactly the requested length.
        encoded = encoded.substring(0, length);
        return encoded;
    }

    /**
     * Creates the correct basic authentication header value for the given username
     * and access key.
     */
    public static String getBasicAuthenticationHeader(String username, String accessKey) {
        String userAndPass = username + USERNAME_PASSWORD_SEPARATOR + accessKey;
        // Basic authentication uses ISO-8859-1, so characters outside that set cannot be encoded
        // faithfully.
        byte[] encoded = Base64.encodeBase64(userAndPass.getBytes(AUTHENTICATION_DEFAULT_ENCODING));
        return BASIC_AUTHENTICATION_PREFIX + new String(encoded, StandardCharsets.UTF_8);
    }

    /**
     * Parses the username and password included in the basic authentication Header.
     * Returns null if the Header does not contain basic authentication.
     */
    public static Pair<String, String> getBasicAuthenticationCredentials(String authHeader) {
        if (authHeader != null && authHeader.startsWith(BASIC_AUTHENTICATION_PREFIX)) {
            String userAndPass = StringUtils.stripPrefix(authHeader, BASIC_AUTHENTICATION_PREFIX);
            byte[] decoded = Base64.decodeBase64(userAndPass);
            // Decoding uses the same charset as getBasicAuthenticationHeader so the two stay
            // symmetric.
            return splitUsernameAndPassword(new String(decoded, AUTHENTICATION_DEFAULT_ENCODING));
        }
        return null;
    }

    /** Split a string containing a username and password into the two arguments. Expects them to be separated by a colon */
    /* package */ static Pair<String, String> splitUsernameAndPassword(String combined) {
        // The limit of 2 splits only at the first colon, so passwords may contain colons; an input
        // without a colon throws ArrayIndexOutOfBoundsException at parts[1].
        String[] parts = combined.split(USERNAME_PASSWORD_SEPARATOR, 2);
        return new Pair<>(parts[0], parts[1]);
    }

    /** Converts the given char array to a byte array. */
    public static byte @Nullable [] asByteArray(char[] password) {
        if (password == null) {
            return null;
        }
        CharBuffer charBuffer = CharBuffer.wrap(password);
        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
        // The encoder's backing array may be longer than the encoded data, so only the
        // position-to-limit range is copied.
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        // Zeroes the intermediate buffer so that no extra copy of the password stays in memory.
        Arrays.fill(byteBuffer.array(), (byte) 0);
        return bytes;
    }
}
