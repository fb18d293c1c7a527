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
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A {@link JWTClaimsSetVerifier} allowing to verify whether a JWT is valid and complies with the configured claim
 * checks.
 */
public class JwtClaimsVerifier implements JWTClaimsSetVerifier<SecurityContext> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * We need a little clock skew tolerance to make sure JWTs issued by our own authentication work even if
	 * the times on different systems are slightly off, e.g., because the time on NTP is not perfectly
	 * synchronized on both systems. All nodes must still ensure that their system time aligns well with NTP,
	 * else certificate and other validity checks might fail.
	 */
	public static final Duration DEFAULT_CLOCK_SKEW_TOLERANCE = Duration.ofSeconds(60);

	/** Tolerance period for clock skew. */
	private final Duration clockSkew;

	/** Enable dry run. If {@code true} the verifications will not throw exceptions but instead log errors. */
	private final boolean dryRun;

	/** The actual claim verifications to perform. */
	private final List<ClaimCheck> checks;

	/**
	 * The checks list is expected to be immutable; build() passes a copy.
	 */
	private JwtClaimsVerifier(Duration clockSkew, boolean dryRun,
							  List<ClaimCheck> checks) {
		this.clockSkew = clockSkew;
		this.dryRun = dryRun;
		this.checks = checks;
	}

	/** Verifies the given claims without a security context. */
	public void verify(JWTClaimsSet claimsSet) throws BadJWTException {
		verify(claimsSet, null);
	}

	@Override
	public void verify(JWTClaimsSet claimsSet, SecurityContext ctx) throws BadJWTException {
		// Checks run in the order they were added; outside dry run the first failure stops the
		// rest.
		for (ClaimCheck check : checks) {
			check.validate(claimsSet, clockSkew, dryRun);
		}
	}

	/** Returns a new builder. */
	public static Builder builder() {
		return new JwtClaimsVerifier.Builder();
	}

	/** Handle a verification failure. */
	private static void handleFailure(String message, boolean dryRun) throws BadJWTException {
		// In dry run every failing check logs and verification still succeeds, so a dry-run
		// verifier never rejects a token.
		if (dryRun) {
			// Log an error on failure instead of throwing an exception.
			LOGGER.error(message);
		} else {
			throw new BadJWTException(message);
		}
	}

	/** A single claim verification. */
	@FunctionalInterface
	private interface ClaimCheck {

		/**
		 * Verifies the claim.
		 *
		 * @throws BadJWTException if verification fails and {@code dryRun = false}.
		 */
		void validate(JWTClaimsSet claims, Duration clockSkew, boolean dryRun) throws BadJWTException;
	}

	/** Fluent builder for {@link JwtClaimsVerifier}. */
	public static class Builder {

		/** Tolerance period for clock skew. */
		private Duration clockSkew = Duration.ZERO;

		/** Enable dry run. If {@code true} the verifications will not throw exceptions but instead log errors. */
		private boolean dryRun = false;

		/** The actual claim verifications to perform. */
		private final List<ClaimCheck> checks = new ArrayList<>();

		/**
		 * Sets the amount of clock skew to tolerate during the time-based validity checks. This allows validation to
		 * succeed, even different nodes have slightly different clocks.
		 *
		 * @param clockSkew The allowed clock skew, must not be negative.
		 */
		public Builder clockSkew(Duration clockSkew) {
			if (clockSkew.isNegative()) {
				throw new IllegalArgumentException("Clock skew must not be negative.");
			}
			this.clockSkew = clockSkew;
			return this;
		}

		/**
		 * If {@code true} the verifications will not throw exceptions but instead log errors.
		 */
		public Builder dryRun(boolean dryRun) {
			this.dryRun = dryRun;
			return this;
		}

		/**
		 * Requires a JWT {@code exp} claim that is not before current time.
		 */
		public Builder requireExpiration() {
			checks.add((claims, clockSkew, dryRun) -> {
				Date exp = claims.getExpirationTime();

				// Check if claim is missing or expiration time is before current time.
				if (exp == null || Instant.now().isAfter(exp.toInstant().plus(clockSkew))) {
					handleFailure("JWT no longer valid!", dryRun);
				}
			});
			return this;
		}

		/**
		 * Requires a JWT {@code nbf} claim that is not after the current time.
		 */
		public Builder requireNotBefore() {
			checks.add((claims, clockSkew, dryRun) -> {
				Date nbf = claims.getNotBeforeTime();

				// Check if claim is missing or not-before time is after current time.
				if (nbf == null || Instant.now().isBefore(nbf.toInstant().minus(clockSkew))) {
					handleFailure("JWT not yet valid!", dryRun);
				}
			});
			return this;
		}

		/**
		 * Requires an {@code nbf} claim that is not after current time, if it exists.
		 */
		public Builder notBeforeIfPresent() {
			checks.add((claims, clockSkew, dryRun) -> {
				Date nbf = claims.getNotBeforeTime();

				// If a not-before time is present, check that it is not after current time.
				if (nbf != null && Instant.now().isBefore(nbf.toInstant().minus(clockSkew))) {
					handleFailure("JWT not yet valid!", dryRun);
				}
			});
			return this;
		}

		/** Requires a JWT {@code iat} claim that is not after the current time. */
		public Builder requireIssuedAt() {
			checks.add((claims, clockSkew, dryRun) -> {
				Date iat = claims.getIssueTime();
				if (iat == null) {
					handleFailure("JWT missing issued-at time!", dryRun);
				} else {
					// Check if issued at time is in future.
					if (iat.toInstant().isAfter(Instant.now().plus(clockSkew))) {
						handleFailure("JWT issued in the future!", dryRun);
					}
				}
			});
			return this;
		}

		/**
		 * Requires the JWT {@code aud} claim to match the specified audiences.
		 *
		 * @param expectedAudiences The audiences to match.
		 */
		public Builder requireAudience(Set<String> expectedAudiences) {
			checks.add((claims, clockSkew, dryRun) -> {
				// The audience set must match exactly, not just overlap; a token that lists an
				// extra audience fails. An absent claim counts as an empty set.
				if (!new HashSet<>(claims.getAudience()).equals(expectedAudiences)) {
					handleFailure("Invalid audience(s)!", dryRun);
				}
			});
			return this;
		}

		/**
		 * Requires the JWT {@code aud} claim to match the specified audiences.
		 *
		 * @param expectedAud The audience to match.
		 */
		public Builder requireAudience(String expectedAud) {
			return requireAudience(Set.of(expectedAud));
		}

		/**
		 * Requires the JWT {@code iss} claim to equal the specified value.
		 */
		public Builder requireIssuer(String expectedIss) {
			checks.add((claims, clockSkew, dryRun) -> {
				String iss = claims.getIssuer();
				if (iss == null) {
					handleFailure("Issuer missing!", dryRun);
				} else if (!StringUtils.stripSuffix(iss, "/").equals(StringUtils.stripSuffix(expectedIss, "/"))) {
					handleFailure("Invalid issuer!", dryRun);
				}
			});
			return this;
		}

		/** Requires the JWT {@code sub} claim to be available. */
		public Builder requireSubject() {
			checks.add((claims, clockSkew, dryRun) -> {
				if (claims.getSubject() == null) {
					handleFailure("Subject missing!", dryRun);
				}
			});
			return this;
		}

		/** Requires the JWT {@code sub} claim to match the given subject. */
		public Builder requireSubject(String requiredSub) {
			checks.add((claims, clockSkew, dryRun) -> {
				if (claims.getSubject() == null) {
					handleFailure("Subject missing!", dryRun);
				} else if (!claims.getSubject().equals(requiredSub)) {
					handleFailure("Subject incorrect!", dryRun);
				}
			});
			return this;
		}

		/**
		 * Verifies that the validity time span indicated by the {@code nbf} and {@code exp} claims is positive and returns
		 * an error if it is not positive or longer than the given duration.
		 */
		public Builder requireValidLifetime(Duration maxDuration) {
			checks.add((claims, clockSkew, dryRun) -> {
				Date notBefore = claims.getNotBeforeTime();
				Date expirationTime = claims.getExpirationTime();
				if (notBefore == null || expirationTime == null) {
					handleFailure("JWT missing temporal claims for lifetime validation!", dryRun);
				} else {
					// Measured from nbf to exp, not from iat; with a 10s limit, nbf 12:00:00 and
					// exp 12:00:10 pass, exp 12:00:11 fails.
					Duration duration = Duration.between(notBefore.toInstant(), expirationTime.toInstant());
					if (!duration.isPositive()) {
						handleFailure("JWT with non-positive lifetime!", dryRun);
					} else if (duration.minus(maxDuration).isPositive()) {
						handleFailure("JWT with too long lifetime!", dryRun);
					}
				}
			});
			return this;
		}

		/**
		 * Constructs and returns a new {@link JwtClaimsVerifier} with the current configuration.
		 *
		 * @return A new {@link JwtClaimsVerifier} instance.
		 */
		public JwtClaimsVerifier build() {
			// A verifier with no checks would accept any claims, so building one is refused.
			if (checks.isEmpty()) {
				throw new IllegalStateException("At least one claim check must be configured.");
			}
			return new JwtClaimsVerifier(clockSkew, dryRun, List.copyOf(checks));
		}
	}
}
