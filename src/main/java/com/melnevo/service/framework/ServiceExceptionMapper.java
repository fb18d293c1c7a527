package com.melnevo.service.framework;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;

import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.reflect.TypeConversionException;

/**
 * Maps an exception that a service lets through to a response with the status the exception stands for and its
 * message as plain text: invalid input of the client (a configuration, query, JSON document or value that cannot be
 * read) answers 400, a failed call to another server 502, and a storage failure 500. Server errors are logged with
 * their stack trace.
 *
 * @param <E>
 *            the exception class mapped; each mapper is an anonymous subclass naming it, see {@link #createAll()}.
 */
public abstract class ServiceExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The status of the responses. */
	private final Response.Status status;

	/** The URI of the request, injected by JAX-RS. */
	@Context
	private UriInfo uriInfo;

	private ServiceExceptionMapper(Response.Status status) {
		this.status = status;
	}

	/** Creates the mappers of all exceptions of the services. */
	public static List<ServiceExceptionMapper<?>> createAll() {
		return List.of(new ServiceExceptionMapper<ProjectConfigurationException>(Response.Status.BAD_REQUEST) {
		}, new ServiceExceptionMapper<MetricThresholdConfigurationException>(Response.Status.BAD_REQUEST) {
		}, new ServiceExceptionMapper<ConnectorValidationException>(Response.Status.BAD_REQUEST) {
		}, new ServiceExceptionMapper<QueryParsingException>(Response.Status.BAD_REQUEST) {
		}, new ServiceExceptionMapper<QueryCompilationException>(Response.Status.BAD_REQUEST) {
		}, new ServiceExceptionMapper<TypeConversionException>(Response.Status.BAD_REQUEST) {
		}, new ServiceExceptionMapper<JsonSerializationException>(Response.Status.BAD_REQUEST) {
		}, new ServiceExceptionMapper<ServiceCallException>(Response.Status.BAD_GATEWAY) {
		}, new ServiceExceptionMapper<StorageException>(Response.Status.INTERNAL_SERVER_ERROR) {
		});
	}

	@Override
	public Response toResponse(E exception) {
		String path = "?";
		if (uriInfo != null) {
			path = uriInfo.getPath();
		}
		if (status.getFamily() == Response.Status.Family.SERVER_ERROR) {
			LOGGER.error("Service " + path + " failed: " + exception.getMessage(), exception);
		} else {
			LOGGER.debug("Service {} answers {}: {}", path, status, exception.getMessage());
		}
		String message = exception.getMessage();
		if (message == null) {
			message = status.getReasonPhrase();
		}
		return Response.status(status).entity(message).type(MediaType.TEXT_PLAIN).build();
	}
}
