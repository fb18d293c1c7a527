package com.melnevo.core.authenticate;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * JWT claims verifier that runs the configured claim checks in order and
 * integrates with Nimbus security pipelines.
 * <p>
 * Behavior:
 * <li>Clock skew tolerance protects against time misalignment.</li>
 * <li>The first failed check throws a {@link BadJWTException}, unless dry-run
 * mode is enabled, in which case failures are only logged.</li>
 * <p>
 * Example: To validate an ID token, you could build the following verifier
 * {@link JwtClaimsVerifier.Builder#requireExpiration()}
 * {@link JwtClaimsVerifier.Builder#requireNotBefore()}
 * {@link JwtClaimsVerifier.Builder#requireIssuedAt()}
 * {@link JwtClaimsVerifier.Builder#requireSubject()}
 * {@link JwtClaimsVerifier.Builder#requireIssuer(String)}
 * {@link JwtClaimsVerifier.Builder#requireExactAudience(String)}
 */
public class JwtClaimsVerifier implements JWTClaimsSetVerifier<SecurityContext> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Default tolerance for time checks. With an exp of 12:00:00, a token is still accepted until
	 * 12:01:00.
	 */
	public static final Duration DEFAULT_CLOCK_SKEW_TOLERANCE = Duration.ofSeconds(60);

	public static final String BACKCHANNEL_LOGOUT_EVENT = "http://schemas.openid.net/event/backchannel-logout";

	private final Duration clockSkew;
	private final boolean dryRun;
	private final List<ClaimCheck> checks;

	public void verify(JWTClaimsSet claims) throws BadJWTException {
		verify(claims, null);
	}

	@Override
	public void verify(JWTClaimsSet claims, SecurityContext context) throws BadJWTException {
		// Checks run in the order the builder added them. Without dry-run the first failure throws
		// and skips the rest; with dry-run every check runs and each failure is logged.
		for (ClaimCheck check : checks) {
			check.validate(claims, clockSkew, dryRun);
		}
	}

	/**
	 * The checks list is the immutable copy made in build(), so it cannot change after
	 * construction.
	 */
	private JwtClaimsVerifier(Duration clockSkew, boolean dryRun, List<ClaimCheck> checks) {
		this.clockSkew = clockSkew;
		this.dryRun = dryRun;
		this.checks = checks;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Logs the failure in dry-run mode, otherwise throws a {@link BadJWTException}.
	 */
	private static void handleFailure(String message, boolean dryRun) throws BadJWTException {
		if (dryRun) {
			LOGGER.error(message);
			return;
		}
		throw new BadJWTException(message);
	}

	/**
	 * Encapsulates rules to verify JWT/OIDC validity using typical workflows of how
	 * to do so (e.g. checks for expiration regarding clock skew tolerance).
	 */
	public static class Builder {
		/**
		 * Stays zero unless clockSkew() is called, so a verifier built without it compares times
		 * exactly.
		 */
		private Duration clockSkew = Duration.ZERO;
		private boolean dryRun = false;
		private final List<ClaimCheck> checks = new ArrayList<>();

		/**
		 * Null and empty strings count as absent. Any other value counts as present, including an
		 * empty list or map.
		 */
		private static boolean isClaimPresent(Object claim) {
			return switch (claim) {
				case null -> false;
				case String s -> !StringUtils.isEmpty(s);
				default -> true;
			};
		}

		public Builder clockSkew(Duration skew) {
			// Zero is allowed. A negative value would shrink every time window below the raw claim
			// times.
			if (skew.isNegative()) {
				throw new IllegalArgumentException("Clock skew must not be negative.");
			}
			this.clockSkew = skew;
			return this;
		}

		/**
		 * If enabled, failed checks are only logged instead of rejecting the JWT.
		 */
		public Builder dryRun(boolean dryRun) {
			this.dryRun = dryRun;
			return this;
		}

		public Builder requireExpiration() {
			checks.add((claims, skew, dry) -> {
				Date exp = claims.getExpirationTime();
				// A missing exp fails. With a 60s skew and an exp of 12:00:00, a check at 12:01:00
				// passes (isAfter is strict) and one at 12:01:01 fails.
				if (exp == null || Instant.now().isAfter(exp.toInstant().plus(skew))) {
					handleFailure("JWT no longer valid!", dry);
				}
			});
			return this;
		}

		public Builder requireNotBefore() {
			checks.add((claims, skew, dry) -> {
				Date nbf = claims.getNotBeforeTime();
				// A missing nbf fails. With an nbf of 12:00:00 and a 60s skew, the token is
				// accepted from 11:59:00 on.
				if (nbf == null || Instant.now().isBefore(nbf.toInstant().minus(skew))) {
					handleFailure("JWT not yet valid!", dry);
				}
			});
			return this;
		}

		/**
		 * Validates the {@code nbf} claim if present using the {@code skew} tolerance.
		 */
		public Builder notBeforeIfPresent() {
			checks.add((claims, skew, dry) -> {
				var notBeforeTime = claims.getNotBeforeTime();
				// An absent nbf passes; only a present one is checked against the skew window.
				if (notBeforeTime != null && Instant.now().isBefore(notBeforeTime.toInstant().minus(skew))) {
					handleFailure("JWT not yet valid!", dry);
				}
			});
			return this;
		}

		/**
		 * Verifies that the the JWT contains an iat claim and that as per this claim the
		 * JWT was not issued in the future.
		 */
		public Builder requireIssuedAt() {
			checks.add((claims, skew, dry) -> {
				Date iat = claims.getIssueTime();
				if (iat == null) {
					handleFailure("JWT missing issued-at time!", dry);
					// Returning here keeps dry-run mode from reaching toInstant() on a null iat.
					return;
				}
				// With a 60s skew, an iat of 12:00:30 passes when checked at 12:00:00, and an iat
				// of 12:01:01 fails.
				if (iat.toInstant().isAfter(Instant.now().plus(skew))) {
					handleFailure("JWT issued in the future!", dry);
				}
			});
			return this;
		}

		public Builder requireExactAudience(Set<String> expected) {
			checks.add((claims, skew, dry) -> {
				// Compared as sets, so order and duplicates in aud do not matter: ["a","a"]
				// matches {"a"}.
				if (!new HashSet<>(claims.getAudience()).equals(expected)) {
					handleFailure("Invalid audience(s)!", dry);
				}
			});
			return this;
		}

		/** Validates aud claim consists of exactly the provided value. */
		public Builder requireExactAudience(String expectedAudience) {
			return requireExactAudience(Set.of(expectedAudience));
		}

		/** Validates aud claim contains the expected value. */
		public Builder requireContainedInAudience(String expectedAudience) {
			checks.add((claims, skew, dry) -> {
				// Passes as long as the expected value is one of the audiences; extra audiences
				// are allowed.
				if (!claims.getAudience().contains(expectedAudience)) {
					handleFailure("Invalid audience(s)!", dry);
				}
			});
			return this;
		}

		public Builder requireClaimEqualsIfPresent(String claim, String value) {
			checks.add((claims, skew, dry) -> {
				// An absent claim passes. A present claim must equal the string exactly, so a
				// non-string value never matches.
				if (claims.getClaim(claim) != null && !value.equals(claims.getClaim(claim))) {
					handleFailure("`" + claim + "` claim does not match the expected value!", dry);
				}
			});
			return this;
		}

		public Builder requireClaimEquals(String claim, String value) {
			checks.add((claims, skew, dry) -> {
				// An absent claim fails, because value.equals(null) is false.
				if (!value.equals(claims.getClaim(claim))) {
					handleFailure("Invalid `" + claim + "` claim!", dry);
				}
			});
			return this;
		}

		public Builder requireIssuer(String expectedIssuer) {
			checks.add((claims, skew, dry) -> {
				String actualIssuer = claims.getIssuer();
				if (actualIssuer == null) {
					handleFailure("Issuer missing!", dry);
					// Returning here keeps dry-run mode from reaching stripSuffix() on a null
					// issuer.
					return;
				}
				if (!StringUtils.stripSuffix(actualIssuer, "/")
						.equals(StringUtils.stripSuffix(expectedIssuer, "/"))) {
					handleFailure("Invalid issuer!", dry);
				}
			});
			return this;
		}

		public Builder requireSubject() {
			checks.add((claims, skew, dry) -> {
				if (claims.getSubject() == null) {
					handleFailure("Subject missing!", dry);
				}
			});
			return this;
		}

		public Builder requireSubject(String expected) {
			checks.add((claims, skew, dry) -> {
				if (claims.getSubject() == null) {
					handleFailure("Subject missing!", dry);
					// Returning here keeps dry-run mode from calling equals() on a null subject.
					return;
				}
				if (!claims.getSubject().equals(expected)) {
					handleFailure("Subject incorrect!", dry);
				}
			});
			return this;
		}

		public Builder requireAtLeastOneOf(String... claims) {
			checks.add((c, skew, dry) -> {
				// Passes on the first present claim. If no claim names are given, this always
				// fails.
				for (String claim : claims) {
					if (isClaimPresent(c.getClaim(claim))) {
						return;
					}
				}
				handleFailure("Missing all the claims: " + String.join(", ", claims) + "!", dry);
			});
			return this;
		}

		public Builder requireSubOrSid() {
			return requireAtLeastOneOf("sub", "sid");
		}

		public Builder requireJwtId() {
			checks.add((claims, skew, dry) -> {
				if (StringUtils.isEmpty(claims.getJWTID())) {
					handleFailure("JWT ID (jti) missing!", dry);
				}
			});
			return this;
		}

		/**
		 * Validates the presence of the back-channel logout event in the {@code events}
		 * claim.
		 */
		public Builder requireBackchannelLogoutEvent() {
			checks.add((claims, skew, dry) -> {
				Object events = claims.getClaim("events");
				if (events == null) {
					handleFailure("JWT misses `events` claim!", dry);
				}
				// The events claim must be a map that has the logout event URI as a key. The value
				// stored under that key is not inspected.
				if (!(events instanceof Map<?, ?> eventsObject)
						|| !eventsObject.containsKey(BACKCHANNEL_LOGOUT_EVENT)) {
					handleFailure("The back-channel logout event is missing from `events` claim!", dry);
				}
			});
			return this;
		}

		/**
		 * Prohibits the presence of a {@code nonce} claim.
		 */
		public Builder prohibitNonce() {
			checks.add((claims, skew, dry) -> {
				if (claims.getClaim("nonce") != null) {
					handleFailure("JWT contains `nonce` claim!", dry);
				}
			});
			return this;
		}

		/**
		 * Validates that NotBefore and Expiration are present and that their
		 * difference does not exceed {@code maxLifetime}. While the OpenID Connect
		 * specification does not explicitly enforce a maximum TTL, this check helps
		 * confirm that the lifetime is not unreasonably long.
		 *
		 * @param maxLifetime the maximum allowed lifetime (TTL)
		 */
		public Builder requireValidLifetime(Duration maxLifetime) {
			checks.add((claims, skew, dry) -> {
				var nbf = claims.getNotBeforeTime();
				var exp = claims.getExpirationTime();
				if (nbf == null || exp == null) {
					handleFailure("JWT missing temporal claims for lifetime validation!", dry);
					return;
				}

				// Lifetime is measured from nbf, not iat. With nbf 12:00 and exp 13:00 the
				// lifetime is 1h: a 1h maximum passes, but a 59min maximum fails.
				var lifetime = Duration.between(nbf.toInstant(), exp.toInstant());
				// An exp equal to or before nbf gives zero or a negative lifetime and is rejected.
				if (!lifetime.isPositive()) {
					handleFailure("JWT with non-positive lifetime!", dry);
					return;
				}
				if (lifetime.minus(maxLifetime).isPositive()) {
					handleFailure("JWT with too long lifetime!", dry);
				}
			});
			return this;
		}

		public JwtClaimsVerifier build() {
			// A verifier with no checks would accept any claims set.
			if (checks.isEmpty()) {
				throw new IllegalStateException("At least one claim check must be configured.");
			}
			// The list is copied so that later builder calls cannot change an already built
			// verifier.
			return new JwtClaimsVerifier(clockSkew, dryRun, List.copyOf(checks));
		}
	}

	@FunctionalInterface
	private interface ClaimCheck {
		/**
		 * Validates the provided {@code claims} using the specified
		 * {@code permittedClockSkew}.
		 *
		 * @throws BadJWTException if a check fails and {@code dryRun} is not set.
		 */
		void validate(JWTClaimsSet claims, Duration permittedClockSkew, boolean dryRun) throws BadJWTException;
	}

}
