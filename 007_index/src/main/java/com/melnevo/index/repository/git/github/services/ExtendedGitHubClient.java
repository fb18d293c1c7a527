package com.melnevo.index.repository.git.github.services;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.IGitHubApi;
import com.melnevo.core.rest.client.Retrofit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.eclipse.egit.github.core.client.GitHubClient;

/**
 * Extends the {@link GitHubClient} enabling support for retrievals from the
 * checks api of GitHub
 */
public class ExtendedGitHubClient extends GitHubClient {

	/** The header accepted by the github checks API */
	public static final String CHECKS_API_MEDIA_TYPE = "application/vnd.github.antiope-preview+json";
	/**
	 * Applied as both the read timeout and the connect timeout for every request this client
	 * configures, in milliseconds (60000 ms is one minute).
	 */
	private static final int REQUEST_TIMEOUT = 60000;
	/**
	 * Kept alongside the superclass copy because PATCH requests go through the Retrofit API, which
	 * is built without authentication and receives the token as a header instead.
	 */
	private String token;
	private IGitHubApi github;

	/** The media type sent in the Accept header of requests, or null for the default of the superclass. */
	private String headerAccept;

	/** Constructor using the Github.com default settings. */
	public ExtendedGitHubClient(Logger interactionLogger) {
		super();
		createGitHubApi(interactionLogger);
	}

	/**
	 * Public constructor allowing the specification of a different host, port
	 * and protocol.
	 */
	public ExtendedGitHubClient(String host, int port, String protocol, Logger interactionLogger) {
		super(host, port, protocol);
		createGitHubApi(interactionLogger);
	}

	/**
	 * Creates the {@link IGitHubApi} interface that holds the Github
	 * Retrofit implementation
	 *
	 * @param interactionLogger interactionLogger
	 */
	private void createGitHubApi(Logger interactionLogger) {
		// Built once per instance from baseUri, which the superclass constructor has already set,
		// so this must run after super(...) and not in a field initializer.
		github = Retrofit.builder(baseUri).withNoAuthentication().withInteractionLogger(interactionLogger)
				.create(IGitHubApi.class);
	}

	/**
	 * Sets the OAuth2 token for auth. The token is also stored by this client
	 * to authorize PATCH requests.
	 *
	 * @param token token
	 * @return this client
	 */
	@Override
	public ExtendedGitHubClient setOAuth2Token(String token) {
		super.setOAuth2Token(token);
		// Stored after the superclass call; until this method runs, PATCH requests carry the
		// header value "token null".
		this.token = token;
		return this;
	}

	/**
	 * Sends a HTTP PATCH request.
	 *
	 * @param uri  uri
	 * @param data data
	 * @throws ServiceCallException when call fails
	 */
	public void patch(String uri, Object data) throws ServiceCallException {
		// Bypasses the superclass request path, so the Accept media type and authorization come
		// only from createPatchRequestHeaders.
		github.patchDataToUrl(uri, createPatchRequestHeaders(), data);
	}

	/**
	 * Serializes an Object type to json
	 *
	 * @param object object
	 * @return json
	 * @throws IOException in case of serialization failure
	 */
	protected String toJson(Object object) throws IOException {
		return JsonUtils.serializeToJSON(object);
	}

	/**
	 * Parses a json to its java representation
	 *
	 * @param stream stream to json
	 * @param type   type
	 * @param <V>    representation that json should be parsed to
	 * @return parsed json as type V
	 * @throws IOException in case of parsing failure
	 */
	@SuppressWarnings("unchecked")
	protected <V> V parseJson(InputStream stream, Type type) throws IOException {
		try {
			// Reads the stream as UTF-8 and wraps JSON failures in IOException so callers of the
			// superclass contract see only IOException.
			return JsonUtils.deserializeFromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
					TypeFactory.defaultInstance().constructType(type));
		} catch (JsonSerializationException e) {
			throw new IOException(e);
		}
	}

	private Map<String, String> createPatchRequestHeaders() {
		// Map.of builds an immutable map and rejects null values; the token is concatenated into a
		// string, so a null token never throws here.
		return Map.of("User-Agent", "GitHubJava/2.1.0", "Accept", CHECKS_API_MEDIA_TYPE, "Content-Type",
				"application/json; charset=UTF-8", "Authorization", "token " + token);
	}

	/**
	 * Creates the uri with the API host
	 *
	 * @param path path
	 * @return uri with API host
	 */
	public String createUri(String path) {
		// configureUri is applied before the host prefix is added, so path must be relative to the
		// API root, for example "/repos/o/r/check-runs/7".
		return baseUri + configureUri(path);
	}

	/**
	 * Sets the media type sent in the Accept header of all later requests of this client, e.g.
	 * {@link #CHECKS_API_MEDIA_TYPE}.
	 */
	public ExtendedGitHubClient setHeaderAccept(String headerAccept) {
		this.headerAccept = headerAccept;
		return this;
	}

	@Override
	protected HttpURLConnection configureRequest(HttpURLConnection request) {
		HttpURLConnection connection = super.configureRequest(request);
		if (headerAccept != null) {
			connection.setRequestProperty(HEADER_ACCEPT, headerAccept);
		}
		// Set after the superclass configuration so these values replace any timeouts it applied.
		connection.setReadTimeout(REQUEST_TIMEOUT);
		connection.setConnectTimeout(REQUEST_TIMEOUT);
		return connection;
	}
}
