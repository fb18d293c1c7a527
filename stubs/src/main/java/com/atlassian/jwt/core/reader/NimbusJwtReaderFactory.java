// Stand-in for Atlassian JWT (not served by any registry): hands on to Nimbus JOSE+JWT.
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtClaimVerifier;
import com.atlassian.jwt.reader.JwtReader;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

/**
 * Creates readers that verify HMAC signed JWTs with the shared secret of their issuer.
 */
public class NimbusJwtReaderFactory implements JwtReaderFactory {

	private final JwtIssuerValidator issuerValidator;

	private final JwtIssuerSharedSecretService sharedSecretService;

	/**
	 * Creates the factory with the validator that accepts issuers and the service that knows their shared secrets.
	 */
	public NimbusJwtReaderFactory(JwtIssuerValidator issuerValidator,
			JwtIssuerSharedSecretService sharedSecretService) {
		this.issuerValidator = issuerValidator;
		this.sharedSecretService = sharedSecretService;
	}

	/**
	 * Reads the issuer of the given JWT, checks it with the validator and returns a reader that verifies with the
	 * issuer's shared secret.
	 */
	@Override
	public JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException {
		String issuer = parse(jwt).claims().getIssuer();
		if (issuer == null || !issuerValidator.isValid(issuer)) {
			throw new JwtUnknownIssuerException(issuer);
		}
		String sharedSecret = sharedSecretService.getSharedSecret(issuer);
		if (sharedSecret == null) {
			throw new JwtIssuerLacksSharedSecretException(issuer);
		}
		return new MacJwtReader(sharedSecret);
	}

	private static ParsedJwt parse(String jwt) throws JwtParseException {
		try {
			SignedJWT signedJwt = SignedJWT.parse(jwt);
			return new ParsedJwt(signedJwt, signedJwt.getJWTClaimsSet());
		} catch (ParseException e) {
			throw new JwtParseException(e);
		}
	}

	/** A signed JWT together with its claims. */
	private record ParsedJwt(SignedJWT signedJwt, JWTClaimsSet claims) {
	}

	/** Verifies JWTs signed with one shared secret. */
	private record MacJwtReader(String sharedSecret) implements JwtReader {

		/**
		 * Verifies the signature with the shared secret, requires an unexpired "exp" claim, respects "nbf" and
		 * checks each required claim with its verifier.
		 */
		@Override
		public Jwt readAndVerify(String jwt, Map<String, ? extends JwtClaimVerifier> requiredClaims)
				throws JwtParseException, JwtVerificationException {
			ParsedJwt parsed = parse(jwt);
			try {
				if (!parsed.signedJwt().verify(new MACVerifier(sharedSecret))) {
					throw new JwtVerificationException("JWT signature does not match the issuer's shared secret");
				}
				new DefaultJWTClaimsVerifier<>(null, Set.of("exp")).verify(parsed.claims(), null);
			} catch (JOSEException | BadJWTException e) {
				throw new JwtVerificationException(e);
			}
			for (Map.Entry<String, ? extends JwtClaimVerifier> requiredClaim : requiredClaims.entrySet()) {
				Object claim = parsed.claims().getClaim(requiredClaim.getKey());
				if (claim == null) {
					throw new JwtVerificationException("JWT lacks the required claim " + requiredClaim.getKey());
				}
				requiredClaim.getValue().verify(claim);
			}
			return parsed.signedJwt().getPayload()::toString;
		}
	}
}
