package com.melnevo.core.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.melnevo.core.user.User;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bearer Token are accepted as Authentication method if they are valid and match
 * the specified username. They can be used
 * <ul>
 * <li>Via the HTTP Authorization header with the {@link #BEARER_AUTHENTICATION_PREFIX} prefix.
 * <li>Via basic authentication with the user name {@link #BEARER_AUTHENTICATION_USER} and the token as password.
 * </ul>
 */
public class BearerAuthenticationHelper {

    /** The suffix in a {@link Session} that marks as coming from Bearer authentication. */
    public static final String BEARER_SESSION_SUFFIX = "BEARER";

    /**
     * Shared by every instance, including the admin login instance built during static
     * initialization.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /** The prefix string that HTTP requests must use to indicate that a JWT is sent for authentication using the Authorization header. */
    /* package */ static final String BEARER_AUTHENTICATION_PREFIX = "Bearer";

    private static final String BEARER_AUTHENTICATION_USER = "-bearer-token-";

    /** The name of the environment variable that contains a public key used to validate bearer tokens. */
    private static final String ENVIRONMENT_VARIABLE_NAME = "MELNEVO_BEARER_PUBLIC_KEY";

    /**
     * The singleton instance of BearerAuthenticationHelper used for admin login
     * with the public key from the environment variable.
     *
     * @see #ENVIRONMENT_VARIABLE_NAME
     */
    public static final BearerAuthenticationHelper ADMIN_LOGIN_INSTANCE = new BearerAuthenticationHelper(
            System.getenv(ENVIRONMENT_VARIABLE_NAME));

    /**
     * True if a valid public key was given and a verifier could be built for it.
     */
    private final boolean enabled;

    /**
     * Left null when no key string is given or parsing fails; the enabled flag records that case.
     */
    private JWK publicKey;
    private JWSVerifier verifier;

    /* package */ BearerAuthenticationHelper(String publicKeyString) {
        // A missing environment variable yields null here, so the admin login instance stays
        // disabled without logging an error.
        if (publicKeyString != null) {
            try {
                publicKey = JWK.parse(publicKeyString);
                verifier = buildVerifier(publicKey);
            } catch (ParseException | JOSEException e) {
                LOGGER.error("Failed to process public key passed via environment variable " + ENVIRONMENT_VARIABLE_NAME
                        + ": " + e.getMessage(), e);
            }
        }

        // Both must be set, because a key of an unsupported type parses but throws from
        // buildVerifier, leaving the verifier null.
        enabled = publicKey != null && verifier != null;
    }

    /**
     * Only EC and RSA keys get a verifier; any other key type, such as an octet sequence key, is
     * rejected with a JOSEException.
     */
    private static JWSVerifier buildVerifier(JWK publicKey) throws JOSEException {
        if (KeyType.EC.equals(publicKey.getKeyType())) {
            return new ECDSAVerifier(publicKey.toECKey());
        }
        if (KeyType.RSA.equals(publicKey.getKeyType())) {
            return new RSASSAVerifier(publicKey.toRSAKey());
        }
        throw new JOSEException("Unsupported key type: " + publicKey.getKeyType());
    }

    /**
     * Whether the local bearer authentication has been active through the environment variable
     *
     * @see #ENVIRONMENT_VARIABLE_NAME
     */
    public static boolean isEnabled() {
        return ADMIN_LOGIN_INSTANCE.enabled;
    }

    /** Authenticates a request with the given Bearer Token if present. */
    public @Nullable User authenticate(@Nullable String authHeader,
                                       Pair<String, String> basicAuthenticationCredentials) {
        try {
            // The basic authentication path does not check the enabled flag, so with a null
            // verifier the later verify call is reached with null.
            if (basicAuthenticationCredentials != null
                    && BEARER_AUTHENTICATION_USER.equals(basicAuthenticationCredentials.getFirst())) {
                return getUserFromJwt(basicAuthenticationCredentials.getSecond(), EJwtTokenType.API);
            } else if (enabled && authHeader != null && authHeader.startsWith(BEARER_AUTHENTICATION_PREFIX)) {
                return getUserFromJwt(StringUtils.stripPrefix(authHeader, BEARER_AUTHENTICATION_PREFIX).trim(),
                        EJwtTokenType.API);
            }
        } catch (ParseException | JOSEException e) {
            // Rejected tokens are logged at debug level only and reported to the caller as null,
            // the same as an absent token.
            LOGGER.debug("Failed to accept received JWT: " + e.getMessage(), e);
        }
        // Null means no bearer credentials were found or they were rejected; the caller decides
        // how to proceed.
        return null;
    }

    /**
     * Validates the given JWT and returns the represented user
     *
     * @throws JOSEException  on validation errors
     * @throws ParseException on format errors
     */
    public @NonNull User getUserFromJwt(String token, EJwtTokenType expectedTokenType)
            throws ParseException, JOSEException {
        SignedJWT jwt = SignedJWT.parse(token);

        if (!jwt.verify(verifier)) {
            throw new JOSEException("Invalid signature!");
        }

        JWTClaimsSet claims = jwt.getJWTClaimsSet();

        // check each the expiration time, not before time and audience claims
        if (claims.getAudience().size() != 1 || !claims.getAudience().contains(expectedTokenType.audience)) {
            throw new JOSEException("Invalid audience!");
        }

        String email = claims.getSubject();
        if (email == null) {
            throw new JOSEException("Subject missing!");
        }

        Date notBeforeTime = claims.getNotBeforeTime();
        // Unlike getUserNameFromJWT, a missing not-before claim is rejected here, because the
        // lifetime check below needs it.
        if (notBeforeTime == null || Instant.now().isBefore(notBeforeTime.toInstant())) {
            throw new JOSEException("JWT not yet valid!");
        }

        Date expirationTime = claims.getExpirationTime();
        if (expirationTime == null || Instant.now().isAfter(expirationTime.toInstant())) {
            throw new JOSEException("JWT no longer valid!");
        }

        Duration tokenLifetime = Duration.between(notBeforeTime.toInstant(), expirationTime.toInstant());
        // The lifetime must be strictly shorter than the maximum: for API tokens a lifetime of
        // exactly one hour fails, while 59 minutes passes.
        if (!tokenLifetime.minus(expectedTokenType.maxTokenLifetime).isNegative()) {
            throw new JOSEException("JWT with too long expiration!");
        }

        // Any token that passes these checks yields a user with administrator group membership.
        return createAdminUser(email);
    }

    /**
     * Returns the username claim of the given jwt if the signature is valid and
     * the JWT is still valid
     *
     * @throws JOSEException  on validation errors
     * @throws ParseException on format errors
     */
    public @Nullable String getUserNameFromJWT(String token, String usernameClaim)
            throws ParseException, JOSEException {
        SignedJWT jwt = SignedJWT.parse(token);

        if (!jwt.verify(verifier)) {
            throw new JOSEException("Invalid signature!");
        }

        JWTClaimsSet claims = jwt.getJWTClaimsSet();

        // validate the ‘expiration time’, ‘not before’ claims
        Date notBeforeTime = claims.getNotBeforeTime();
        // Here a missing not-before claim is accepted; only a present one that lies in the future
        // is rejected.
        if (notBeforeTime != null && Instant.now().isBefore(notBeforeTime.toInstant())) {
            throw new JOSEException("JWT not yet valid!");
        } else if (claims.getExpirationTime() == null || Instant.now().isAfter(claims.getExpirationTime().toInstant())) {
            throw new JOSEException("JWT no longer valid!");
        } else {
            // Null if the token has no claim of that name; a non-string claim value makes this
            // throw a ParseException.
            return claims.getStringClaim(usernameClaim);
        }
    }

    /** Creates a {@link User} for the given admin login. */
    /* package */ static User createAdminUser(String email) {
        // The subject serves as both username and email.
        User user = new User(email, "", "", email, "DenyAll");
        user.addGroupIds(Set.of("Administrators"));
        return user;
    }

    /** An enum representing the types of JWT tokens supported. */
    public enum EJwtTokenType {
        /** Tokens used to authenticate with the Melnevo API. */
        API("melnevo-api", Duration.ofHours(1)),

        /** Tokens used for login. */
        LOGIN("melnevo-login", Duration.ofSeconds(10));

        /**
         * Compared with the token's single audience entry in getUserFromJwt.
         */
        private final String audience;
        /**
         * Exclusive upper bound on the span from not-before to expiration.
         */
        private final Duration maxTokenLifetime;

        EJwtTokenType(String audience, Duration maxTokenLifetime) {
            this.audience = audience;
            this.maxTokenLifetime = maxTokenLifetime;
        }

        public String getAudience() {
            return audience;
        }

        public Duration getMaxTokenLifetime() {
            return maxTokenLifetime;
        }
    }
}
