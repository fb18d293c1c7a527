package com.melnevo.commons.service.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A request to a REST service of another Melnevo server: the HTTP method, the URI, the body with its
 * {@link ISerializationFormat} (for methods that send one) and the {@link IDeserializationFormat} of the response.
 * Requests are built with {@link #get} and {@link #post} and sent with {@link #with(ServerDetails, HttpRequest)}, which
 * signs in with the user name and password (access key) of the {@link ServerDetails} by basic authentication.
 *
 * @param <T> the type of the result of the request
 */
public final class HttpRequest<T> {

	/** The HTTP method, e.g. GET. */
	private final String method;

	/** The URI the request is sent to. */
	private final URI uri;

	/** The content type of the body, or <code>null</code> for requests without a body. */
	private final @Nullable String contentType;

	/** The serialized body, or <code>null</code> for requests without a body. */
	private final byte @Nullable [] body;

	/** The format of the response. */
	private final IDeserializationFormat<T> responseFormat;

	private HttpRequest(String method, URI uri, @Nullable String contentType, byte @Nullable [] body,
			IDeserializationFormat<T> responseFormat) {
		this.method = method;
		this.uri = uri;
		this.contentType = contentType;
		this.body = body;
		this.responseFormat = responseFormat;
	}

	/** Creates a GET request to the given URI whose response is read in the given format. */
	public static <T> HttpRequest<T> get(IDeserializationFormat<T> responseFormat, URI uri) {
		return new HttpRequest<>("GET", uri, null, null, responseFormat);
	}

	/**
	 * Creates a POST request to the given URI that sends the body in the given format and whose response is read in
	 * the given format.
	 */
	public static <B, T> HttpRequest<T> post(ISerializationFormat<B> bodyFormat, B body,
			IDeserializationFormat<T> responseFormat, URI uri) {
		return new HttpRequest<>("POST", uri, bodyFormat.getContentType(), bodyFormat.serialize(body), responseFormat);
	}

	/**
	 * Sends the request to the server and returns the deserialized response. The connection times out after the
	 * timeout of the server details.
	 *
	 * @throws ServiceCallException if the server cannot be reached, answers with a status other than 2xx (the
	 *                              exception then carries the status code and the response body) or sends a response
	 *                              that cannot be read
	 */
	public static <T> T with(ServerDetails serverDetails, HttpRequest<T> request) throws ServiceCallException {
		HttpClient client = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(serverDetails.getTimeoutSeconds()))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		String credentials = serverDetails.getUsername() + ":" + serverDetails.getPassword();
		java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(request.uri)
				.header("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.header("Accept", request.responseFormat.getAcceptedContentType());
		if (request.body == null) {
			builder.method(request.method, java.net.http.HttpRequest.BodyPublishers.noBody());
		} else {
			builder.header("Content-Type", request.contentType)
					.method(request.method, java.net.http.HttpRequest.BodyPublishers.ofByteArray(request.body));
		}

		HttpResponse<byte[]> response;
		try {
			response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			throw new ServiceCallException("Request to '" + request.uri + "' failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceCallException("Request to '" + request.uri + "' was interrupted", e);
		}

		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			throw new ServiceCallException(request.uri, null, response.statusCode(),
					new String(response.body(), StandardCharsets.UTF_8));
		}
		return request.responseFormat.deserialize(response.body());
	}
}
