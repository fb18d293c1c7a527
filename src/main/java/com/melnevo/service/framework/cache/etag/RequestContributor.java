package com.melnevo.service.framework.cache.etag;

import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;

/**
 * Contributes the request itself: its URI (path and query parameters), the accepted media types and the user, since
 * each of them selects a different response.
 */
public class RequestContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) {
		return requestContext.getUriInfo().getRequestUri() + " " + requestContext.getHeaderString(HttpHeaders.ACCEPT)
				+ " " + serviceInfo.getUser().getUsername();
	}
}
