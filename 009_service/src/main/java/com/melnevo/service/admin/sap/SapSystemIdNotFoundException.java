package com.melnevo.service.admin.sap;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Exception for services querying for SAP system id.
 */
@Provider
public class SapSystemIdNotFoundException extends InternalServerErrorException implements
		ExceptionMapper<SapSystemIdNotFoundException> {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an InternalServerError exception with a default message
	 */
	public SapSystemIdNotFoundException() {
		super("SAP system id is not configured for any project. Please contact your Melnevo administrator.");
	}

	/**
	 * Creates an InternalServerError exception with a given sap system id message
	 */
	public SapSystemIdNotFoundException(String sapSystemId) {
		super(String.format("SAP system with id %s is not " +
				"configured for any project. Please contact your Melnevo administrator.", sapSystemId));
	}

	@Override
	public Response toResponse(SapSystemIdNotFoundException exception) {
		// The status stays 500, but the reason phrase carries the exception message, so clients
		// see the system id instead of the generic phrase.
		return Response.status(new SapSystemIdNotFoundExceptionStatusType(Response.Status.INTERNAL_SERVER_ERROR,
				exception.getMessage())).build();
	}
}
