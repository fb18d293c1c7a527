package com.melnevo.service.framework.logging;

import com.melnevo.service.framework.ResourceAnnotations;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the error responses of the services: server errors as warnings, client errors as information, and the status
 * codes that the service method declares {@link UncriticalStatusCode uncritical} only at debug level.
 */
public class ErrorResponseLoggingFilter implements ContainerResponseFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		int status = responseContext.getStatus();
		if (status < 400) {
			return;
		}
		Level level = Level.INFO;
		if (status >= 500) {
			level = Level.WARN;
		}
		Optional<UncriticalStatusCode> uncritical = ResourceAnnotations.find(requestContext,
				UncriticalStatusCode.class);
		if (uncritical.isPresent()
				&& Arrays.stream(uncritical.get().value()).anyMatch(uncriticalStatus -> uncriticalStatus.getStatusCode() == status)) {
			level = Level.DEBUG;
		}
		LOGGER.log(level, "{} {} answered {} {}", requestContext.getMethod(), requestContext.getUriInfo().getPath(),
				status, Optional.ofNullable(Response.Status.fromStatusCode(status)).map(Response.Status::getReasonPhrase)
						.orElse(""));
	}
}
