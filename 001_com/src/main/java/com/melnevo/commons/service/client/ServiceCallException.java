package com.melnevo.commons.service.client;

import java.net.URI;

import org.solmerio.lib.commons.string.StringUtils;

/** Signals that the service does not like the call/scenario. */
public class ServiceCallException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;
	/**
	 * These stay null or 0 unless the URI constructor or the status-code constructor sets them, so
	 * a status code of 0 means none was known.
	 */
	private String statusMessage = null;
	private int statusCode = 0;
	private String responseBody = null;

	/**
	 * Constructor.
	 */
	public ServiceCallException(URI url, String statusMessage, int statusCode, String responseBody) {
		// The message must be built before the fields are assigned because the delegating
		// this(...) call has to come first.
		this(formatMessage(url, statusMessage, statusCode, responseBody));
		this.statusMessage = statusMessage;
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	/**
	 * Constructor.
	 *
	 * @param message    The message.
	 */
	public ServiceCallException(String message) {
		super(message);
	}

	/**
	 * Constructor with status code.
	 *
	 * @param message    The message.
	 * @param statusCode status code
	 */
	public ServiceCallException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	/**
	 * Constructor.
	 *
	 * @param message The message.
	 * @param cause   The cause.
	 */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 *
	 * @param cause The cause.
	 */
	public ServiceCallException(Throwable cause) {
		// Throws NullPointerException if cause is null; the message is null when the cause has
		// none.
		this(cause.getMessage(), cause);
	}

	/** Formats the exception message in a consistent way. */
	private static String formatMessage(URI url, String statusMessage, int statusCode, String responseBody) {
		// An empty or null status message is replaced so the text never ends in a bare code.
		// Example: 404 with no message gives "...: 404 (the server did not provide a detailed
		// message).".
		if (StringUtils.isEmpty(statusMessage)) {
			statusMessage = "(the server did not provide a detailed message)";
		}
		String message = "Request to '" + url + "' was not successful: " + statusCode + " " + statusMessage + ".";
		// The response body is appended on its own line only when non-empty.
		if (!StringUtils.isEmpty(responseBody)) {
			message += "\n" + responseBody;
		}
		return message;
	}

	public String getStatusMessage() { return statusMessage; }
	public int getStatusCode() { return statusCode; }
	public String getResponseBody() { return responseBody; }
}
