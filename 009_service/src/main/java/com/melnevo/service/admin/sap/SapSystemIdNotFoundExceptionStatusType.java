/*
 * An immutable Response.StatusType that keeps a standard status's code and family but carries a
 * custom reason phrase. This lets SapSystemIdNotFoundException's mapper send its message as the
 * reason phrase of a 500.
 */
package com.melnevo.service.admin.sap;

import jakarta.ws.rs.core.Response;

/**
 * A {@link jakarta.ws.rs.core.Response.StatusType} for {@link SapSystemIdNotFoundException}.
 */
public class SapSystemIdNotFoundExceptionStatusType implements jakarta.ws.rs.core.Response.StatusType {

	/** The status code */
	private final int statusCode;

	/** The status family */
	private final Response.Status.Family family;

	/** The reason phrase */
	private final String reasonPhrase;

	/** Standard constructor. */
	public SapSystemIdNotFoundExceptionStatusType(jakarta.ws.rs.core.Response.Status status, String reasonPhrase) {
		// Code and family are copied from the given status when the object is built, so only the
		// phrase differs from it.
		statusCode = status.getStatusCode();
		family = status.getFamily();
		this.reasonPhrase = reasonPhrase;
	}

	@Override
	public Response.Status.Family getFamily() {
		return family;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getReasonPhrase() {
		return reasonPhrase;
	}

}
