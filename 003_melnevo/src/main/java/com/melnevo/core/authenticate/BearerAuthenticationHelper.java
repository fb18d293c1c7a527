package com.melnevo.core.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserUtils;

import java.text.ParseException;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Helper class to perform authentication tasks for Bearer Tokens, e.g. to enable admin login.
 */
public class BearerAuthenticationHelper {

    /**
     * Suffix to make session proxy tokens distinct from session tokens issued for basic auth
     */
    public static final String BEARER_SESSION_SUFFIX = "BEARER";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Applied to exp, nbf and iat checks so small clock differences between issuer and server do
     * not reject valid tokens.
     */
    private static final Duration CLOCK_SKEW_TOLERANCE = Duration.ofSeconds(10);

    /**
     * Prefix of the authorization header value for bearer token authentication.
     */
    /* package */ static final String BEARER_AUTHENTICATION_PREFIX = "Bearer";


    /**
     * The constant name of the user obtained by bearer token authentication.
     */
    private static final String BEARER_AUTHENTICATION_USER = "-bearer-token-";

    /**
     * Read once at class load; changing the variable later has no effect unless a test recreates
     * the instance.
     */
    private static final String ENVIRONMENT_VARIABLE_NAME = "MELNEVO_BEARER_PUBLIC_KEY";

	/**
	 * Empty when the variable is unset or the key cannot be parsed, which turns admin login via
	 * JWT off.
	 */
	private static Optional<BearerAuthenticationHelper> adminLoginInstance =
			create(System.getenv(ENVIRONMENT_VARIABLE_NAME));

    /**
     * Each token type has its own processor so tokens are bound to one audience; a LOGIN token is
     * rejected as an API token and the reverse.
     */
    private final Map<EJwtTokenType, ConfigurableJWTProcessor<SecurityContext>> tokenProcessors;

    /**
     * Checks only the signature and time claims, with no audience or subject requirement, for
     * tokens from an external identity provider.
     */
    private final ConfigurableJWTProcessor<SecurityContext> bearerProcessor;

    private BearerAuthenticationHelper(JWSKeySelector<SecurityContext> jwsKeySelector) {
        Map<EJwtTokenType, ConfigurableJWTProcessor<SecurityContext>> jwtProcessors = new EnumMap<>(
                EJwtTokenType.class);
        // verify the JWT tokens. They need to be signed, have proper time ranges, a subject and the expected audience.
        for (EJwtTokenType tokenType : EJwtTokenType.values()) {
            DefaultJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();
            jwtProcessor.setJWSKeySelector(jwsKeySelector);
            // The lifetime limit caps the span between issue and expiry; LOGIN tokens are limited
            // to 10 seconds.
            jwtProcessor.setJWTClaimsSetVerifier(JwtClaimsVerifier.builder().clockSkew(CLOCK_SKEW_TOLERANCE)
                    .requireExpiration().requireNotBefore().requireIssuedAt().requireSubject()
                    .requireExactAudience(tokenType.audience).requireValidLifetime(tokenType.getMaxTokenLifetime())
                    .build());
            jwtProcessors.put(tokenType, jwtProcessor);
        }
        DefaultJWTProcessor<SecurityContext> bearerTokenJwtProcessor = new DefaultJWTProcessor<>();
        bearerTokenJwtProcessor.setJWSKeySelector(jwsKeySelector);
        bearerTokenJwtProcessor
                .setJWTClaimsSetVerifier(JwtClaimsVerifier.builder().clockSkew(CLOCK_SKEW_TOLERANCE).requireExpiration()
                        .requireNotBefore().requireIssuedAt().build());

        tokenProcessors = jwtProcessors;
        bearerProcessor = bearerTokenJwtProcessor;
    }

    /**
	 * Returns the singleton instance of the BearerAuthenticationHelper. The instance is initialized once with the
	 * public key obtained from the environment variable at startup, which may be absent if admin login via JWT is
	 * disabled.
	 */
	public static Optional<BearerAuthenticationHelper> getAdminLoginInstance() {
		return adminLoginInstance;
	}

	/**
	 * Recreates the admin-login instance with a custom public-key string. Only available in test mode to bypass the
	 * environment-variable source.
	 */
	@TestOnly
	public static void createAdminLoginInstanceForTesting(@Nullable String publicKeyString) {
		// Guards against replacing the admin key outside test mode.
		CCSMAssert.isTrue(EFeatureToggle.ENABLE_TEST_MODE.isEnabled(),
			"Creating admin login instance for testing is only allowed in test mode");
		adminLoginInstance = create(publicKeyString);
	}

	/**
	 * Creates a new BearerAuthenticationHelper for the given public key string.
	 *
	 * @param publicKeyString The public key in JWK format.
	 */
	public static Optional<BearerAuthenticationHelper> create(@Nullable String publicKeyString) {
		return parseKeySelector(publicKeyString).map(BearerAuthenticationHelper::new);
	}

    private static Optional<JWSKeySelector<SecurityContext>> parseKeySelector(@Nullable String publicKey) {
        if (publicKey == null) {
            return Optional.empty();
        }
        try {
            JWK jwk = JWK.parse(publicKey);
            // With "alg" set, only that algorithm is accepted, so a token cannot pick a different
            // one.
            if (jwk.getAlgorithm() != null) {
                // we use an immutable key source
                JWSAlgorithm jwsAlgorithm = JWSAlgorithm.parse(jwk.getAlgorithm().getName());
                return Optional
                        .of(new JWSVerificationKeySelector<>(jwsAlgorithm, new ImmutableJWKSet<>(new JWKSet(jwk))));
            } else {
                LOGGER.debug(
                        "Bearer authentication JWK does not specify an 'alg' field. Any algorithm compatible with the key type will be accepted. "
                                + "It is recommended to add an 'alg' field to restrict the accepted algorithm.");
                // Without "alg", any signature algorithm that fits the key type is accepted.
                return Optional.of(new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE,
                        new ImmutableJWKSet<>(new JWKSet(jwk))));
            }
        } catch (ParseException e) {
            LOGGER.error(
                    "Failed to process public key passed via environment variable " + ENVIRONMENT_VARIABLE_NAME + ": {}",
                    e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Returns true if bearer token authentication is enabled, else false.
     */
    public static boolean isAdminLoginEnabled() {
        return adminLoginInstance.isPresent();
    }


    /**
     * Tries to obtain username and authorities from Basic Authentication credentials carrying a bearer token or, if
     * those are not present, from the authorization header containing a bearer token. Returns null if both are not
     * present, available, or the bearer token could not be accepted.
     */
    public @Nullable User authenticate(@Nullable String authHeader,
                                       Pair<String, String> basicAuthenticationCredentials) {
        try {
            // The basic-auth form takes precedence over the Authorization header when both are
            // present.
            if (basicAuthenticationCredentials != null && BEARER_AUTHENTICATION_USER.
                    equals(basicAuthenticationCredentials.getFirst())) {
                return getUserFromJwt(basicAuthenticationCredentials.getSecond(), EJwtTokenType.API);
            } else if (authHeader != null && authHeader.startsWith(BEARER_AUTHENTICATION_PREFIX)) {
                // The prefix check is case-sensitive and has no trailing space, so the remainder
                // is trimmed before parsing.
                String authToken = StringUtils.stripPrefix(authHeader, BEARER_AUTHENTICATION_PREFIX).trim();
                return getUserFromJwt(authToken, EJwtTokenType.API);
            } else {
                return null;
            }
        } catch (ParseException | JOSEException | BadJOSEException exception) {
            // Rejected tokens are logged only at debug level and reported to the caller as null.
            LOGGER.debug("Failed to accept received JWT: {}", exception.getMessage(), exception);
            return null;
        }
    }

    /**
     * Returns the admin user for the subject of the given bearer token. If the token does not match the expected
     * token type, an exception is thrown.
     */
    public @NonNull User getUserFromJwt(String token, EJwtTokenType expectedTokenType) throws ParseException, JOSEException,
            BadJOSEException {
        SignedJWT signedJwt = SignedJWT.parse(token);
        // Does not verify against a null processor because the map holds an entry for every enum
        // value.
        JWTClaimsSet claimsSet = tokenProcessors.get(expectedTokenType).process(signedJwt, null);
        // Every accepted token yields a temporary user in the Administrators group named after the
        // subject claim.
        return BearerAuthenticationHelper.createAdminUser(claimsSet.getSubject());
    }

    /**
     * Extracts the username from any JWT created by the identity provider.
     */
    public @Nullable String getUserNameFromJWT(String token, String usernameClaim) throws ParseException, JOSEException,
            BadJOSEException {
        SignedJWT signedJwt = SignedJWT.parse(token);
        JWTClaimsSet claimsSet = bearerProcessor.process(signedJwt, null);
        // Returns null when the token has no such claim.
        return claimsSet.getStringClaim(usernameClaim);
    }

    /** Creates the admin user with the matching name and in the <code>Administrators</code> group. */
    /* package */static User createAdminUser(String email) {
        User user = UserUtils.createTemporaryUser(email, email);
        user.addGroupIds(Set.of("Administrators"));
        return user;
    }

    /**
     * The set of token types we expect from login service.
     */
    public enum EJwtTokenType {
        /**
         * Token that can be used as an Authorization for API calls.
         */
        API("melnevo-api"),
        /**
         * Token that can only be used to authenticate login requests. Therefore, we impose a relatively
         * short duration.
         */
        LOGIN("melnevo-login", Duration.ofSeconds(10));


        private final String audience;
        /**
         * Maximum duration for tokens
         */
        private final @Nullable Duration maxTokenLifetime;

        EJwtTokenType(String audience) {
            this(audience, null);
        }

        EJwtTokenType(String audience, @Nullable Duration maxTokenLifetime) {
            this.audience = audience;
            this.maxTokenLifetime = maxTokenLifetime;
        }


        public String getAudience() {
            return audience;
        }

        /**
         * Returns the maximum duration for this type of JWT. If no specific duration is defined, the duration is
         * configured
         * through the {@link MelnevoSystemProperties#BEARER_API_TOKEN_MAX_DURATION_MINUTES}.
         */
        public Duration getMaxTokenLifetime() {
            if (maxTokenLifetime != null) {
                return maxTokenLifetime;
            }
            // Read on every call, so a changed system property applies to the next token check.
            return Duration.ofMinutes(MelnevoSystemProperties.BEARER_API_TOKEN_MAX_DURATION_MINUTES.getValue()
                    .intValue());
        }
    }
}
