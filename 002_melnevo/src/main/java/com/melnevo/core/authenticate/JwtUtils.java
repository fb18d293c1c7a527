package com.melnevo.core.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;

import java.util.HashSet;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utils for working with Json Web Tokens. */
public final class JwtUtils {

	/** Validates the signature of the JWT using the given key source. */
	public static JWTClaimsSet verifyJwtSignature(SignedJWT jwt, JWKSource<SecurityContext> keySource)
			throws BadJOSEException, JOSEException {
		// A fresh processor is built per call, so no key selector or verifier state is shared
		// between callers or key sources.
		DefaultJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();
		// Accepting the whole signature family lets RSA, EC and EdDSA keys from the source verify,
		// while MAC-only or unsigned tokens find no key and are rejected.
		jwtProcessor.setJWSKeySelector(new JWSVerificationKeySelector<SecurityContext>(JWSAlgorithm.Family.SIGNATURE,
				keySource));
		// The security context is null because the key source here needs none; the returned claims
		// come only from a token whose signature verified.
		return jwtProcessor.process(jwt, null);
	}

	/**
	 * Verifies if the token claims are valid for an OpenID Connect ID token. Exceptions are thrown for violations.
	 *
	 * @param oidcAuthenticationOption the {@link OpenIdAuthenticationOption} that is used to check audience and issuer
	 */
	public static void verifyOidcIdTokenClaims(JWTClaimsSet tokenClaims,
			OpenIdAuthenticationOption oidcAuthenticationOption) throws BadJWTException {
		// Each claim listed is mandatory except 'nbf', which is checked only when present; the
		// clock skew tolerance widens the time checks on both sides.
		JwtClaimsVerifier.builder()
				.clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE)
				.requireExpiration().notBeforeIfPresent()
				.requireIssuedAt()
				.requireAudience(oidcAuthenticationOption.clientId).requireIssuer(oidcAuthenticationOption.getIssuer())

				// sub (subject) contains the users unique ID
				.requireSubject()
				.build()

				.verify(tokenClaims);
	}

	/**
	 * Verifies if the refreshed token claims are valid for an OpenID Connect ID token and match the original claims.
	 * Exceptions are thrown for violations.
	 *
	 * @param refreshedClaims          the new claims
	 * @param originalClaims           the old claims, must have the same value for 'iss', 'sub' and 'aud' as the
	 *                                 refreshed claims
	 * @param oidcAuthenticationOption the {@link OpenIdAuthenticationOption} that is used to check audience and issuer
	 */
	public static void verifyRefreshedOidcIdTokenClaims(JWTClaimsSet refreshedClaims, JWTClaimsSet originalClaims,
			OpenIdAuthenticationOption oidcAuthenticationOption) throws BadJWTException {
		// The refreshed token must first pass every check of a fresh ID token; the second verifier
		// only adds the comparison with the original claims.
		verifyOidcIdTokenClaims(refreshedClaims, oidcAuthenticationOption);

		// Audience is compared as a set, so the same audiences in a different order still match.
		JwtClaimsVerifier.builder()
				// The 'iss' value in the refreshed ID Token must be identical to the one in the original ID Token.
				.requireIssuer(originalClaims.getIssuer())
				// The 'sub' value in the refreshed ID Token must be identical to the one in the original ID Token.
				.requireSubject(originalClaims.getSubject()).requireAudience(new HashSet<>(originalClaims.getAudience()))

				.build().verify(refreshedClaims);
	}

	/** Not used. Prevent instantiation. */
	private JwtUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
