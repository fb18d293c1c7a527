package com.melnevo.core.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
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

/** Verifies bearer authentication credentials. */
public class BearerAuthenticationHelper {

	/** Suffix appended to the normal session cookie to indicate that it was created from a JWT. */
	public static final String BEARER_SESSION_SUFFIX = "BEARER";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * We need a little clock skew tolerance to make sure JWTs issued by our own authentication work even if the times
	 * on different systems are slightly off, e.g., because the time on NTP is not perfectly synchronized on both
	 * systems. All nodes must still ensure that their system time aligns well with NTP, else certificate and other
	 * validity checks might fail.
	 */
	private static final Duration CLOCK_SKEW_TOLERANCE = Duration.ofSeconds(10);

	/** Prefix of the Authorization header value that carries a bearer token. */
	static final String BEARER_AUTHENTICATION_PREFIX = "Bearer";

	/** Basic authentication user name indicating that the password is a bearer token. */
	private static final String BEARER_AUTHENTICATION_USER = "-bearer-token-";

	/**
	 * Enables bearer authentication support when set to a JSON RFC 7517-compatible JWK containing the public key
	 * associated with the private key used to sign the JWTs.
	 */
	private static final String ENVIRONMENT_VARIABLE_NAME = "MELNEVO_BEARER_PUBLIC_KEY";

	/** An optional instance available for admin login when the environment variable has been set. */
	private static Optional<BearerAuthenticationHelper> adminLoginInstance =
			create(System.getenv(ENVIRONMENT_VARIABLE_NAME));

	/**
	 * The type of JWT. Different types have different properties that, e.g., differ in their lifetime requirements.
	 */
	public enum EJwtTokenType {
		/** A JWT intended to be used for API authentication. */
		API("melnevo-api"),

		/** A special, short-lived JWT to be only used for creating a browser session for admin login. */
		LOGIN("melnevo-login", Duration.ofSeconds(10));

		private final String audience;

		// May be null, meaning that the lifetime will be verified against the globally configured max lifetime
		private final @Nullable Duration maxTokenLifetime;

		EJwtTokenType(String audience) {
			this(audience, null);
		}

		EJwtTokenType(String audience, @Nullable Duration maxTokenLifetime) {
			this.audience = audience;
			this.maxTokenLifetime = maxTokenLifetime;
		}

		/** Returns the audience that JWTs need for this token type. */
		public String getAudience() {
			return audience;
		}

		/** Returns the max lifetime that JWTs of this token type must adhere to. */
		public Duration getMaxTokenLifetime() {
			if (maxTokenLifetime != null) {
				return maxTokenLifetime;
			}
			return Duration.ofMinutes(MelnevoSystemProperties.BEARER_API_TOKEN_MAX_DURATION_MINUTES.getValue());
		}
	}

	/**
	 * One processor per token type, each bound to the same key but requiring that type's audience
	 * and lifetime limit, so a token of one type is rejected where another type is expected.
	 */
	private final Map<EJwtTokenType, ConfigurableJWTProcessor<SecurityContext>> tokenProcessors;

	/**
	 * Checks signature and time claims only, with no audience, subject or lifetime requirement; it
	 * serves username lookup via an arbitrary claim.
	 */
	private final ConfigurableJWTProcessor<SecurityContext> bearerProcessor;

	/**
	 * The key selector is shared by every processor, so all token types must be signed with the
	 * one configured key.
	 */
	private BearerAuthenticationHelper(JWSKeySelector<SecurityContext> keySelector) {
		Map<EJwtTokenType, ConfigurableJWTProcessor<SecurityContext>> processors = new EnumMap<>(EJwtTokenType.class);

		for (EJwtTokenType tokenType : EJwtTokenType.values()) {
			DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
			processor.setJWSKeySelector(keySelector);

			JwtClaimsVerifier claimsVerifier = JwtClaimsVerifier.builder()
					.clockSkew(CLOCK_SKEW_TOLERANCE)
					.requireExpiration()
					.requireNotBefore()
					.requireIssuedAt()
					.requireSubject()
					.requireAudience(tokenType.audience)
					.requireValidLifetime(tokenType.getMaxTokenLifetime())
					.build();
			processor.setJWTClaimsSetVerifier(claimsVerifier);

			processors.put(tokenType, processor);
		}

		// Built separately from the loop because it must accept tokens of any audience.
		DefaultJWTProcessor<SecurityContext> bearer = new DefaultJWTProcessor<>();
		bearer.setJWSKeySelector(keySelector);

		JwtClaimsVerifier bearerClaimsVerifier = JwtClaimsVerifier.builder()
				.clockSkew(CLOCK_SKEW_TOLERANCE)
				.requireExpiration()
				.requireNotBefore()
				.requireIssuedAt()
				.build();
		bearer.setJWTClaimsSetVerifier(bearerClaimsVerifier);

		this.tokenProcessors = processors;
		this.bearerProcessor = bearer;
	}

	/**
	 * Gets a shared helper instance that can be used to generate admin login cookies when the environment variable containing
	 * the public key has been set.
	 */
	public static Optional<BearerAuthenticationHelper> getAdminLoginInstance() {
		return adminLoginInstance;
	}

	/** Creates the admin login instance using the given key. For testing only! */
	@TestOnly
	public static void createAdminLoginInstanceForTesting(@Nullable String key) {
		CCSMAssert.isTrue(EFeatureToggle.ENABLE_TEST_MODE.isEnabled(),
				"Creating admin login instance for testing is only allowed in test mode");
		adminLoginInstance = create(key);
	}

	/**
	 * Creates a new {@link BearerAuthenticationHelper} for the given key. Returns an empty optional if the key could not
	 * be parsed.
	 */
	public static Optional<BearerAuthenticationHelper> create(@Nullable String key) {
		// Yields an empty optional for a null key as well as for an unparsable one, so callers
		// cannot tell the two apart.
		return parseKeySelector(key).map(BearerAuthenticationHelper::new);
	}

	/** Parses the given public key and returns it as a {@link JWSKeySelector}. */
	private static Optional<JWSKeySelector<SecurityContext>> parseKeySelector(@Nullable String publicKeyString) {
		if (publicKeyString == null) {
			return Optional.empty();
		}

		try {
			JWK publicKey = JWK.parse(publicKeyString);
			// With an 'alg' in the JWK only that exact algorithm is accepted; without it, any
			// signature algorithm fitting the key type passes.
			if (publicKey.getAlgorithm() != null) {
				JWSAlgorithm algorithm = JWSAlgorithm.parse(publicKey.getAlgorithm().getName());
				return Optional.of(new JWSVerificationKeySelector<>(algorithm, new ImmutableJWKSet<>(new JWKSet(publicKey))));
			} else {
				LOGGER.debug(
						"Bearer authentication JWK does not specify an 'alg' field. Any algorithm compatible with the key type will be accepted. It is recommended to add an 'alg' field to restrict the accepted algorithm.");
				return Optional.of(
						new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE, new ImmutableJWKSet<>(new JWKSet(publicKey))));
			}
		} catch (ParseException e) {
			// Parse failures are logged and turned into an empty result instead of thrown, so
			// startup continues with admin login disabled.
			LOGGER.error("Failed to process public key passed via environment variable {}: {}", ENVIRONMENT_VARIABLE_NAME,
					e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Returns whether the environment variable with the public key has been set, meaning that additional JWT based
	 * features are available on the admin login page.
	 */
	public static boolean isAdminLoginEnabled() {
		return adminLoginInstance.isPresent();
	}

	/**
	 * Tries to read the bearer authentication token from the given authorization header value and basic-auth credentials,
	 * and if it is present and valid, returns the corresponding user object. Returns null if either no token is present or
	 * a token is present but invalid.
	 *
	 * @param authHeader                 The HTTP Authorization header value.
	 * @param basicAuthenticationValues  The basic authentication credentials (username and password).
	 */
	public @Nullable User authenticate(@Nullable String authHeader, Pair<String, String> basicAuthenticationValues) {
		try {
			// The basic-auth form takes precedence: when its user name is the marker, the
			// Authorization header is never examined.
			if (basicAuthenticationValues != null && BEARER_AUTHENTICATION_USER.equals(basicAuthenticationValues.getFirst())) {
				return getUserFromJwt(basicAuthenticationValues.getSecond(), EJwtTokenType.API);
			} else if (authHeader != null && authHeader.startsWith(BEARER_AUTHENTICATION_PREFIX)) {
				String jwt = StringUtils.stripPrefix(authHeader, BEARER_AUTHENTICATION_PREFIX).trim();
				return getUserFromJwt(jwt, EJwtTokenType.API);
			}
		} catch (ParseException | JOSEException | BadJOSEException e) {
			LOGGER.debug("Failed to accept received JWT: {}", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Tries to parse, process and validate the given JWT. Throws exceptions if the JWT cannot be parsed or does not
	 * comply with the requirements for the given type.
	 */
	public @NonNull User getUserFromJwt(String jwtToken, EJwtTokenType expectedTokenType)
			throws ParseException, JOSEException, BadJOSEException {
		SignedJWT jwt = SignedJWT.parse(jwtToken);

		// The security context passed is null; a token type missing from the map would raise a
		// NullPointerException here, which the loop over all values in the constructor prevents.
		JWTClaimsSet claims = tokenProcessors.get(expectedTokenType).process(jwt, null);
		// Every accepted token yields an administrator, so the signing key grants full admin
		// rights.
		return createAdminUser(claims.getSubject());
	}

	/** Extracts the username claim with the given name from the JWT. */
	public @Nullable String getUserNameFromJWT(String jwtToken, String usernameClaim)
			throws ParseException, JOSEException, BadJOSEException {
		SignedJWT jwt = SignedJWT.parse(jwtToken);

		JWTClaimsSet claims = bearerProcessor.process(jwt, null);

		// Null when the token has no such claim; a claim that is not a string raises
		// ParseException.
		return claims.getStringClaim(usernameClaim);
	}

	/** Creates a user with administrator permissions that has the given subject as username. */
	/* package */ static User createAdminUser(String subject) {
		User user = UserUtils.createTemporaryUser(subject, subject);
		// The user is put only in the "Administrators" group; the account is temporary and built
		// from the subject for both name fields.
		user.addGroupIds(Set.of("Administrators"));
		return user;
	}
}
