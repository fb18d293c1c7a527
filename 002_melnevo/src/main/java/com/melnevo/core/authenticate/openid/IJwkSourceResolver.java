package com.melnevo.core.authenticate.openid;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.net.MalformedURLException;

/**
 * Resolves a JWK source from a JWKS URI. Cached implementation is available via
 * {@link JwkSourceResolverProducer#createCachingResolver()}.
 */
@FunctionalInterface
public interface IJwkSourceResolver {
	/**
	 * Implementations may throw when the URI cannot be turned into a URL; callers such as the
	 * token manager wrap this as a service call failure.
	 */
	JWKSource<SecurityContext> resolve(String jwksUri) throws MalformedURLException;
}
