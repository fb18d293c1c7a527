package com.melnevo.service.framework.cache;

import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.ext.Provider;

/**
 * Adds the {@code Cache-Control} header of {@link Cache} to the successful responses of the annotated methods (or of
 * all methods of an annotated service, unless the method has its own annotation).
 */
@Provider
public class CacheControlFeature implements DynamicFeature {

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		Cache cache = resourceInfo.getResourceMethod().getAnnotation(Cache.class);
		if (cache == null) {
			cache = resourceInfo.getResourceClass().getAnnotation(Cache.class);
		}
		if (cache == null) {
			return;
		}
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoTransform(false);
		cacheControl.setMaxAge(cache.maxAge());
		context.register((ContainerResponseFilter) (request, response) -> {
			if (response.getStatus() < 300) {
				response.getHeaders().putSingle(HttpHeaders.CACHE_CONTROL, cacheControl);
			}
		});
	}
}
