package com.melnevo.core.authenticate.openid;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.SecurityContext;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Produces;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * CDI producer for a caching {@link IJwkSourceResolver}.
 */
@ApplicationScoped
public class JwkSourceResolverProducer {

	/** Cache of JWK sources keyed by JWKS URI to avoid re-fetching keys on every request. */
	private final ConcurrentHashMap<String, JWKSource<SecurityContext>> jwkSourceCache = new ConcurrentHashMap<>();

	/**
	 * One resolver per application, so all callers share the same cache and a given JWKS URI is
	 * built only once for the application's lifetime.
	 */
	@Produces
	@ApplicationScoped
	public IJwkSourceResolver createCachingResolver() {
		// Entries are never removed; a changed JWKS URI adds a new entry beside the old one. A
		// malformed URI throws instead of caching anything, so it is retried on the next call.
		return jwksUri -> CollectionUtils.computeIfAbsentWithException(
			jwkSourceCache, jwksUri, uri -> JWKSourceBuilder
				.create(URI.create(uri).toURL()).build()
		);
	}
}
