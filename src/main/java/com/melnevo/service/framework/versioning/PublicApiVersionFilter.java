/*
 * Runs before the authentication filters, since its priority number is lower, and turns a
 * versioned request into a 404 when the matched method's PublicApi since version is newer than the
 * one in the path, or when that version cannot be parsed.
 */
package com.melnevo.service.framework.versioning;

import com.melnevo.service.framework.ResourceAnnotations;

import jakarta.annotation.Priority;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import java.util.Optional;

import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.version.Version;

/**
 * Answers 404 to a request of the versioned public API (see {@link PublicApiModelProcessor}) that names a version
 * before the one that introduced the endpoint ({@link PublicApi#since()}).
 */
@Priority(Priorities.AUTHENTICATION - 100)
public class PublicApiVersionFilter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) {
		String requestedVersion = requestContext.getUriInfo().getPathParameters()
				.getFirst(PublicApiModelProcessor.VERSION_PARAMETER);
		// The parameter exists only on paths built by PublicApiModelProcessor, so unversioned
		// requests pass unchecked.
		if (requestedVersion == null) {
			return;
		}
		Optional<PublicApi> publicApi = ResourceAnnotations.find(requestContext, PublicApi.class);
		if (publicApi.isEmpty()) {
			return;
		}
		Version since = publicApi.get().since().toVersionObject();
		try {
			// E.g. a request for 2024.1.0 to an endpoint with since 2024.7.0 compares below zero
			// and is refused.
			if (Version.parseVersion(requestedVersion).compareTo(since) < 0) {
				throw new NotFoundException("The endpoint is part of the API since version " + since.toFullString()
						+ ", not of version " + requestedVersion + ".");
			}
		} catch (FormatException e) {
			// An unparseable version also yields a 404 rather than a server error.
			throw new NotFoundException("Invalid API version " + requestedVersion + ".", e);
		}
	}
}
