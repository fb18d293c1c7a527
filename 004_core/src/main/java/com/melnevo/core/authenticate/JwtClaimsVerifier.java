package com.melnevo.core.authenticate;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Composable, fluent JWT claim verifier implementing {@link JWTClaimsSetVerifier}.
 *
 * <p>Builds a verifier from individual, optional constraints using the builder pattern.
 * Shared clock-skew leeway and lifetime semantics are applied uniformly; both a strict
 * mode (reject) and a dry-run mode (log errors, proceed optimistically) are supported
 * per verifier.
 *
 * <p>Example — bearer API-token verifier:
 * <pre>{@code
 *   new JwtClaimsVerifier.Builder()
 *       .clockSkew(Duration.ofSeconds(10))
 *       .requireExpiration()
 *       .requireNotBefore()
 *       .requireSubject()
 *       .requireAudience("melnevo-api")
 *       .requireValidLifetime(lifetime)
 *       .build()
 * }</pre>
 *
 * <p>Example — dry-run IAT verifier (used by {@link com.melnevo.core.authenticate.BearerAuthenticationHelper}):
 * <pre>{@code
 *   new JwtClaimsVerifier.Builder()
 *       .dryRun(true)
 *       .requireIssuedAt()
 *       .build()
 * }</pre>
 */
public class JwtClaimsVerifier implements JWTClaimsSetVerifier<SecurityContext> {

	/**
	 * Used only by dry-run failures, which are logged instead of thrown.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Default clock skew tolerance (60 s).
	 */
	public static final Duration DEFAULT_CLOCK_SKEW_TOLERANCE = Duration.ofSeconds(60);

	private final Duration clockSkew;
	private final boolean dryRun;
	private final List<ClaimCheck> checks;

	private JwtClaimsVerifier(Duration clockSkew, boolean dryRun, List<ClaimCheck> checks) {
		this.clockSkew = clockSkew;
		this.dryRun = dryRun;
		this.checks = checks;
	}

	/** @throws BadJWTException if a check fails and the configured mode is strict. */
	public void verify(JWTClaimsSet claimsSet) throws BadJWTException {
		verify(claimsSet, null);
	}

	/** @throws BadJWTException if a check fails and the configured mode is strict. */
	@Override
	public void verify(JWTClaimsSet claimsSet, SecurityContext context) throws BadJWTException {
		// Checks run in the order the builder added them; in strict mode the first failure throws
		// and the rest are skipped.
		for (ClaimCheck check : checks) {
			check.validate(claimsSet, clockSkew, dryRun);
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	@FunctionalInterface
	private interface ClaimCheck {
		void validate(JWTClaimsSet claims, Duration clockSkew, boolean dryRun) throws BadJWTException;
	}

	private static void handleFailure(String message, boolean dryRun) throws BadJWTException {
		if (dryRun) {
			LOGGER.error(message);
		} else {
			throw new BadJWTException(message);
		}
	}

	/** Fluent builder for {@link JwtClaimsVerifier}. */
	public static class Builder {

		/**
		 * With no clockSkew call, the skew is zero; DEFAULT_CLOCK_SKEW_TOLERANCE is not applied on
		 * its own.
		 */
		private Duration clockSkew = Duration.ZERO;
		private boolean dryRun = false;
		private final List<ClaimCheck> checks = new ArrayList<>();

		/** Sets a symmetric clock-skew tolerance applied to all checks. Default is {@link Duration#ZERO}. */
		public Builder clockSkew(Duration skew) {
			if (skew.isNegative()) {
				throw new IllegalArgumentException("Clock skew must not be negative.");
			}
			this.clockSkew = skew;
			return this;
		}

		/**
		 * If {@code true}, failures are logged as errors but do not throw (optimistic / dry-run mode).
		 * If {@code false} (default), failures throw {@link BadJWTException}.
		 */
		public Builder dryRun(boolean dryRun) {
			this.dryRun = dryRun;
			return this;
		}

		/** Requires the {@code exp} claim to be present and the current time to be before the expiry (plus clock skew). */
		public Builder requireExpiration() {
			checks.add((claims, skew, dryRun) -> {
				Date exp = claims.getExpirationTime();
				// A token with exp 12:00:00 and a 10 s skew is still accepted at 12:00:10 and
				// rejected after that.
				if (exp == null || Instant.now().isAfter(exp.toInstant().plus(skew))) {
					handleFailure("JWT no longer valid!", dryRun);
				}
			});
			return this;
		}

		/** Requires the {@code nbf} claim to be present and the current time to be after the not-before time (minus clock skew). */
		public Builder requireNotBefore() {
			checks.add((claims, skew, dryRun) -> {
				Date nbf = claims.getNotBeforeTime();
				if (nbf == null || Instant.now().isBefore(nbf.toInstant().minus(skew))) {
					handleFailure("JWT not yet valid!", dryRun);
				}
			});
			return this;
		}

		/** Weaker form of {@link #requireNotBefore()}: only checked when the {@code nbf} claim is present. */
		public Builder notBeforeIfPresent() {
			checks.add((claims, skew, dryRun) -> {
				Date nbf = claims.getNotBeforeTime();
				if (nbf != null && Instant.now().isBefore(nbf.toInstant().minus(skew))) {
					handleFailure("JWT not yet valid!", dryRun);
				}
			});
			return this;
		}

		/** Requires the {@code iat} claim to be present and not in the future (plus clock skew). */
		public Builder requireIssuedAt() {
			checks.add((claims, skew, dryRun) -> {
				Date iat = claims.getIssueTime();
				if (iat == null) {
					handleFailure("JWT missing issued-at time!", dryRun);
				} else if (iat.toInstant().isAfter(Instant.now().plus(skew))) {
					handleFailure("JWT issued in the future!", dryRun);
				}
			});
			return this;
		}

		/** Requires the {@code aud} claim to contain exactly the singleton {@code expectedAudience}. */
		public Builder requireAudience(String expectedAudience) {
			checks.add((claims, skew, dryRun) -> {
				// A token listing several audiences fails even when the expected one is among
				// them.
				if (claims.getAudience().size() != 1 || !claims.getAudience().contains(expectedAudience)) {
					handleFailure("Invalid audience!", dryRun);
				}
			});
			return this;
		}

		/** Requires the {@code iss} claim to be present and equal to {@code expectedIssuer} (trailing slashes normalized). */
		public Builder requireIssuer(String expectedIssuer) {
			checks.add((claims, skew, dryRun) -> {
				String issuer = claims.getIssuer();
				if (issuer == null) {
					handleFailure("Issuer missing!", dryRun);
				} else if (!StringUtils.stripSuffix(issuer, "/")
						.equals(StringUtils.stripSuffix(expectedIssuer, "/"))) {
					handleFailure("Invalid issuer!", dryRun);
				}
			});
			return this;
		}

		/** Requires the {@code sub} claim to be present. */
		public Builder requireSubject() {
			checks.add((claims, skew, dryRun) -> {
				if (claims.getSubject() == null) {
					handleFailure("Subject missing!", dryRun);
				}
			});
			return this;
		}

		/** Requires the {@code nbf}/{@code exp} lifetime to be positive and within {@code maxLifetime}. */
		public Builder requireValidLifetime(Duration maxLifetime) {
			checks.add((claims, skew, dryRun) -> {
				Date nbf = claims.getNotBeforeTime();
				Date exp = claims.getExpirationTime();
				if (nbf == null || exp == null) {
					handleFailure("JWT missing temporal claims for lifetime validation!", dryRun);
					return;
				}
				// Lifetime is measured from nbf, not iat; for example nbf 12:00 and exp 12:30 give
				// 30 minutes, which must be at most maxLifetime.
				Duration actual = Duration.between(nbf.toInstant(), exp.toInstant());
				if (!actual.isPositive()) {
					handleFailure("JWT with non-positive lifetime!", dryRun);
				} else if (actual.minus(maxLifetime).isPositive()) {
					handleFailure("JWT with too long lifetime!", dryRun);
				}
			});
			return this;
		}

		public JwtClaimsVerifier build() {
			if (checks.isEmpty()) {
				throw new IllegalStateException("At least one claim check must be configured.");
			}
			// The checks are copied so that later calls on the builder cannot change a verifier
			// that was already built.
			return new JwtClaimsVerifier(clockSkew, dryRun, List.copyOf(checks));
		}
	}
}
