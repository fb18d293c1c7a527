package com.melnevo.core.rest.client;

/**
 * HTTP constants.
 */
public class HttpConstants {

	/** The header name for providing the authorization credentials. */
	public static final String AUTHORIZATION_HEADER_NAME = "Authorization";

	/** The prefix for the HTTP accept header */
	public static final String ACCEPT_HEADER_PREFIX = "Accept: ";

	/** The prefix for HTTP content type header */
	public static final String CONTENT_TYPE_HEADER_PREFIX = "Content-Type: ";

	/** Header value content-type json */
	public static final String CONTENT_TYPE_JSON_HEADER = CONTENT_TYPE_HEADER_PREFIX + "application/json";

	/** Header value content-type text/plain */
	public static final String CONTENT_TYPE_PLAIN_TEXT_HEADER = CONTENT_TYPE_HEADER_PREFIX + "text/plain";

	/** Header value accept type json */
	public static final String ACCEPT_JSON_HEADER = ACCEPT_HEADER_PREFIX + "application/json";

	/** Header value accept type html */
	public static final String ACCEPT_HTML_HEADER = ACCEPT_HEADER_PREFIX + "text/html";
}
