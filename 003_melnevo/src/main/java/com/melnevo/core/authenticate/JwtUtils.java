package com.melnevo.core.authenticate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.melnevo.core.authenticate.openid.EAccessTokenFormat;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;

import java.text.ParseException;
import java.util.HashSet;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

public final class JwtUtils {

	/**
	 * Standard type verifier for OAuth2 access tokens.
	 */
	public static final JOSEObjectTypeVerifier<SecurityContext> STANDARD_ACCESS_TOKEN_TYPE_VERIFIER = new DefaultJOSEObjectTypeVerifier<>(
			new JOSEObjectType("at+jwt"), //
			new JOSEObjectType("application/at+jwt"));

	/**
	 * Type verifier for Apple OIDC access tokens.
	 */
	public static final JOSEObjectTypeVerifier<SecurityContext> APPLE_ACCESS_TOKEN_TYPE_VERIFIER = new DefaultJOSEObjectTypeVerifier<>(
			JOSEObjectType.JWT);

	public static final JOSEObjectType LOGOUT_TOKEN_TYPE = new JOSEObjectType("logout+jwt");

	/**
	 * Default type verifier for OIDC ID tokens.
	 */
	public static final JOSEObjectTypeVerifier<SecurityContext> ID_TOKEN_TYPE_VERIFIER = new DefaultJOSEObjectTypeVerifier<>(
			JOSEObjectType.JWT, null);

	/**
	 * Type verifier for OIDC back-channel logout tokens.
	 */
	public static final JOSEObjectTypeVerifier<SecurityContext> LOGOUT_TOKEN_TYPE_VERIFIER = new DefaultJOSEObjectTypeVerifier<>(
			JOSEObjectType.JWT, LOGOUT_TOKEN_TYPE, null);


	/**
	 * Verifies the JWT's signature and type, using the given
	 * {@link JWKSource}.
	 *
	 * @throws BadJOSEException the signature/type check failed
	 * @throws JOSEException    internal verification error
	 */
	public static JWTClaimsSet verifyJwtSignature(SignedJWT signedJWT,
			JWKSource<SecurityContext> keySource, JOSEObjectTypeVerifier<SecurityContext> typeVerifier)
			throws BadJOSEException, JOSEException {
		DefaultJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();
		jwtProcessor.setJWSTypeVerifier(typeVerifier);
		// Claim checks are left to the JwtClaimsVerifier calls that follow in this class.
		jwtProcessor.setJWTClaimsSetVerifier(null); // claims are verified separately

		// Accepts any algorithm of the signature family for which the key source returns a key.
		var algorithmSelector = new JWSVerificationKeySelector<>(JWSAlgorithm.Family.SIGNATURE, keySource);
		jwtProcessor.setJWSKeySelector(algorithmSelector);

		return jwtProcessor.process(signedJWT, null); // throws if invalid
	}

	/**
	 * Verifies only the token type of a given serialized JWT string without
	 * validating its signature or claims.
	 *
	 * <p>
	 * Use this method when you trust the token's integrity but want to assert
	 * that its {@code typ} header matches an expected type (e.g., {@code JWT}).
	 * This avoids full signature verification, which may be done elsewhere or
	 * deferred.
	 *
	 * @param token    the serialized JWT string
	 * @param verifier a type verifier enforcing allowed values for the {@code typ}
	 *                 header
	 * @throws BadJOSEException if the token type does not conform
	 * @throws ParseException   if the token is not a valid JWT
	 */
	public static JWTClaimsSet verifyJwtType(String token,
			JOSEObjectTypeVerifier<SecurityContext> verifier) throws BadJOSEException, ParseException {
		var jwt = JWTParser.parse(token);
		// Only the typ header is checked here; the signature is not verified.
		verifier.verify(jwt.getHeader().getType(), null);
		return jwt.getJWTClaimsSet();
	}

	/**
	 * Perform basic checks of ID token claims.
	 */
	public static void verifyOidcIdTokenClaims(JWTClaimsSet claims, OpenIdAuthenticationOption option)
			throws BadJWTException {
		// Uses the 60s skew. nbf is optional, while iss, aud, exp, iat and sub are required.
		JwtClaimsVerifier.builder()
				.clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE)
				.requireIssuer(option.getIssuer()) // iss
				.requireExactAudience(option.clientId) // aud
				.requireExpiration() // exp
				.requireIssuedAt() // iat
				.requireSubject() // sub
				.notBeforeIfPresent() // nbf
				.build().verify(claims);
	}

	/**
	 * Verifies the <i>Back-Channel Logout Tokens</i> as per the logout token
	 * validation rules.
	 */
	public static void verifyOidcLogoutTokenClaims(JWTClaimsSet logoutTokenClaims, OpenIdAuthenticationOption option)
			throws BadJWTException {
		// Unlike ID tokens, aud only has to contain the client ID. A nonce is forbidden, and sub
		// or sid must be present.
		JwtClaimsVerifier.builder()
				.clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE)
				.requireIssuer(option.getIssuer()) // iss
				.requireContainedInAudience(option.clientId) // aud
				.requireIssuedAt() // iat
				.requireExpiration() // exp
				.requireSubOrSid() // sub|sid
				.requireBackchannelLogoutEvent() // events
				.prohibitNonce() // nonce
				.requireJwtId() // jti
				.notBeforeIfPresent() // nbf
				.build().verify(logoutTokenClaims);
	}

	/**
	 * Validates that the new ID Token has the same {@code iss}, {@code sub} and
	 * {@code aud} values as the ID Token provided during the original login.
	 */
	public static void verifyRefreshedOidcIdTokenClaims(JWTClaimsSet refreshedIdTokenClaims, JWTClaimsSet oldIdTokenClaims, OpenIdAuthenticationOption option) throws BadJWTException {
		// The full ID token checks run first, then a second verifier compares against the old
		// token. The second verifier has no time checks, so its zero skew does not matter. If the
		// old token lacks a sub, the refreshed token fails requireSubject().
		verifyOidcIdTokenClaims(refreshedIdTokenClaims, option);
		// implicitly checks presence of iss, sub, aud from the old claims
		JwtClaimsVerifier.builder() //
				.requireSubject(oldIdTokenClaims.getSubject()) // sub
				.requireExactAudience(new HashSet<>(oldIdTokenClaims.getAudience())) // aud
				.requireIssuer(oldIdTokenClaims.getIssuer()) // iss
				.build() //
				.verify(refreshedIdTokenClaims);
	}

	/**
	 * Perform basic checks of access token claims according to RFC9068.
	 */
	public static JWTClaimsSet verifyOidcAccessToken(SignedJWT accessToken, OpenIdAuthenticationOption option,
			JWKSource<SecurityContext> keySource) throws BadJOSEException, ParseException, JOSEException {
		var claims = verifyJwtSignature(accessToken, keySource,
				accessTokenTypeVerifier(option.getAccessTokenFormat()));
		verifyOidcAccessTokenClaims(claims, option); // throws if invalid
		return claims;
	}

	/**
	 * Perform basic checks of access token claims according to RFC9068 without
	 * performing a signature verification.
	 * <p>
	 * <strong>Important:</strong> The signature is <strong>not</strong> verified and
	 * can be faked. Only use this method if you know what you are doing and if it is
	 * safe to <strong>not</strong> perform the signature verification.
	 */
	public static void verifyOidcAccessTokenClaims(JWTClaimsSet claims, OpenIdAuthenticationOption option)
			throws BadJWTException {
		JwtClaimsVerifier.Builder builder = JwtClaimsVerifier.builder()
				.clockSkew(JwtClaimsVerifier.DEFAULT_CLOCK_SKEW_TOLERANCE)
				.requireIssuer(option.getIssuer()) // iss
				// The access token JWT MUST contain an aud (audience)
				// claim containing a resource indicator value corresponding to
				// the protected resource for which the token is to be used.
				.requireContainedInAudience(option.getApiAudience()) // aud
				.requireExpiration() // exp
				.notBeforeIfPresent() // nbf
				.requireSubject(); // sub

		// Apple tokens must have token_type "A" and, if present, a matching azp. Other formats
		// check only an optional client_id.
		if (option.getAccessTokenFormat() == EAccessTokenFormat.APPLE) {
			builder.requireClaimEquals("token_type", "A") // token_type = "A"
					// The azp claim is only verified if it is present.
					.requireClaimEqualsIfPresent("azp", option.clientId); // azp
		} else {
			builder.requireClaimEqualsIfPresent("client_id", option.clientId); // client_id
		}
		builder.build().verify(claims); // throws if invalid
	}

	private static JOSEObjectTypeVerifier<SecurityContext> accessTokenTypeVerifier(
			EAccessTokenFormat format) {
		// The switch covers every enum constant; adding a format requires adding a case here.
		return switch (format) {
		case STANDARD -> STANDARD_ACCESS_TOKEN_TYPE_VERIFIER;
		case APPLE -> APPLE_ACCESS_TOKEN_TYPE_VERIFIER;
		};
	}

	private JwtUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
