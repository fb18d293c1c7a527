/*
 * Provides the shared plumbing for Google AI clients: the constructor builds the regional base URL
 * and scoped credentials once, and ensureService hands subclasses a Retrofit service carrying a
 * current bearer token. Subclasses call ensureService for each request and use the protected
 * temperature and usageReporter when building requests.
 */
package com.melnevo.core.ai.google;

import com.google.auth.oauth2.GoogleCredentials;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.ILlmCompleter;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for clients using the Google AI APIs. */
public abstract class GoogleAiClientBase<T extends IRetrofitApi> implements ILlmCompleter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Class<T> serviceClass;
	private final String baseUrl;
	private final GoogleCredentials credentials;
	private String currentToken;
	private T service;
	protected final double temperature;
	protected final @Nullable BiConsumer<String, Long> usageReporter;

	/** Constructor. */
	public GoogleAiClientBase(String project, String location, String credentialsJson, double temperature,
							  @Nullable BiConsumer<String, Long> usageReporter,
							  Class<T> serviceClass) throws IOException {
		this.serviceClass = serviceClass;
		// The host is prefixed with the location and the path embeds project and location; the
		// trailing slash lets Retrofit resolve the services' relative endpoint paths against it.
		baseUrl = "https://" + location + "-aiplatform.googleapis.com/v1/projects/" + project + "/locations/" + location + "/";
		this.credentials = buildCredentials(credentialsJson);
		this.temperature = temperature;
		this.usageReporter = usageReporter;
	}

	private static GoogleCredentials buildCredentials(String credentialsJson) throws IOException {
		GoogleCredentials credentials;
		// An empty JSON string selects application default credentials from the environment
		// instead of parsing a service account.
		if (StringUtils.isEmpty(credentialsJson)) {
			credentials = GoogleCredentials.getApplicationDefault();
		} else {
			credentials = GoogleCredentials
					.fromStream(new ByteArrayInputStream(StringUtils.stringToBytes(credentialsJson)));
		}
		// Scoping to cloud-platform makes the access tokens issued later cover the API calls.
		return credentials.createScoped("https://www.googleapis.com/auth/cloud-platform");
	}

	private T createService(String bearerToken) {
		return Retrofit.builder(baseUrl)
				.withBearerAuthentication(bearerToken)
				.withInteractionLogger(LOGGER)
				.create(serviceClass);
	}

	/**
	 * Retrieves the cached service client if the authentication token is not expired. Otherwise, refreshes the token
	 * and updates the cached service client.
	 */
	protected T ensureService() throws ServiceCallException {
		// Locking on the credentials serializes the token refresh and the swap of currentToken and
		// service between concurrent completions.
		synchronized (credentials) {
			try {
				credentials.refreshIfExpired();
			} catch (IOException e) {
				throw new ServiceCallException(e);
			}
			String token = credentials.getAccessToken().getTokenValue();
			// A new service is built only when the token value changes; on the first call
			// currentToken is null, so the comparison fails and the service is created.
			if (!token.equals(currentToken)) {
				currentToken = token;
				service = createService(currentToken);
			}
		}
		return service;
	}

}
