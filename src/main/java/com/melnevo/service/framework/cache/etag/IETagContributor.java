package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;

/**
 * Computes one fragment of the ETag of a cached service response (see
 * {@link com.melnevo.service.framework.cache.Cache#eTagContributors()}). The fragment must change whenever the part
 * of the server state it stands for changes, so the ETag of a response changes when its content may have changed.
 */
public interface IETagContributor {

	/** Computes the ETag fragment for the given request. */
	String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception;
}
