package com.melnevo.service.framework.cache;

import com.melnevo.service.framework.MelnevoServiceEnvironment;
import com.melnevo.service.framework.MelnevoServiceInfo;
import com.melnevo.service.framework.ResourceAnnotations;
import com.melnevo.service.framework.cache.etag.IETagContributor;

import jakarta.annotation.Priority;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.hash.Hashing;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Computes the ETag of the GET requests to service methods with {@link Cache#eTagContributors()}: the hash of the
 * fragments of all contributors, in their order. A request whose {@code If-None-Match} header names that ETag is
 * answered with 304 (Not Modified) without calling the service; the successful responses of the others carry the
 * ETag. A contributor that fails leaves the response without ETag.
 */
@Priority(Priorities.USER)
public class ETagFilter implements ContainerRequestFilter, ContainerResponseFilter {

	/** Name of the request property holding the ETag computed for the request. */
	private static final String ETAG_PROPERTY = ETagFilter.class.getName() + ".etag";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The contributors, one instance per class (they hold no state of a request). */
	private final Map<Class<? extends IETagContributor>, IETagContributor> contributors = new ConcurrentHashMap<>();

	/** The server-wide environment of the services. */
	private final MelnevoServiceEnvironment environment;

	/** Constructor. */
	public ETagFilter(MelnevoServiceEnvironment environment) {
		this.environment = environment;
	}

	@Override
	public void filter(ContainerRequestContext requestContext) {
		if (!HttpMethod.GET.equals(requestContext.getMethod()) && !HttpMethod.HEAD.equals(requestContext.getMethod())) {
			return;
		}
		Optional<Cache> cache = ResourceAnnotations.find(requestContext, Cache.class);
		if (cache.isEmpty() || cache.get().eTagContributors().length == 0) {
			return;
		}
		EntityTag eTag;
		try {
			eTag = computeETag(requestContext, cache.get().eTagContributors());
		} catch (WebApplicationException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.warn("Could not compute the ETag of " + requestContext.getUriInfo().getPath() + ": " + e.getMessage(),
					e);
			return;
		}
		requestContext.setProperty(ETAG_PROPERTY, eTag);
		Response.ResponseBuilder notModified = requestContext.getRequest().evaluatePreconditions(eTag);
		if (notModified != null) {
			requestContext.abortWith(notModified.tag(eTag).build());
		}
	}

	/** Adds the ETag of the request to its successful response. */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		Object eTag = requestContext.getProperty(ETAG_PROPERTY);
		if (eTag instanceof EntityTag && responseContext.getStatus() < 300
				&& !responseContext.getHeaders().containsKey(HttpHeaders.ETAG)) {
			responseContext.getHeaders().putSingle(HttpHeaders.ETAG, eTag);
		}
	}

	/** Computes the ETag of the request from the fragments of the given contributors. */
	private EntityTag computeETag(ContainerRequestContext requestContext,
			Class<? extends IETagContributor>[] contributorClasses) throws Exception {
		MelnevoServiceInfo serviceInfo = MelnevoServiceInfo.of(environment, requestContext);
		List<String> fragments = new ArrayList<>();
		for (Class<? extends IETagContributor> contributorClass : contributorClasses) {
			fragments.add(getContributor(contributorClass).generateETagFragment(requestContext, serviceInfo));
		}
		return new EntityTag(Hashing.sha256().hashString(fragments.toString(), StandardCharsets.UTF_8).toString());
	}

	/** Returns the instance of the given contributor class, creating it on first use. */
	private IETagContributor getContributor(Class<? extends IETagContributor> contributorClass) {
		return contributors.computeIfAbsent(contributorClass, type -> {
			try {
				return type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create the ETag contributor " + type.getName(), e);
			}
		});
	}
}
