package com.melnevo.core.authenticate.github.client;

import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Base class of clients to the GitHub REST API that authenticate with an access token (e.g. an installation token of a
 * GitHub App) sent as bearer token.
 *
 * @param <T> the Retrofit declaration of the endpoints the client uses
 */
public abstract class GitHubClientBase<T extends IRetrofitApi> {

	/** The Retrofit proxy to call the endpoints with. */
	protected final T gitHubApi;

	/**
	 * Constructor.
	 *
	 * @param apiServer         the base URL of the GitHub API, see
	 *                          {@link com.melnevo.core.authenticate.github.GitHubUtils#getApiBaseUrl(String)}
	 * @param accessToken       the token to authenticate with
	 * @param interactionLogger if not null, all communication with the server is logged to it
	 * @param apiClass          the Retrofit declaration of the endpoints
	 */
	protected GitHubClientBase(String apiServer, String accessToken, @Nullable Logger interactionLogger,
			Class<T> apiClass) {
		Retrofit.Builder builder = Retrofit.builder(apiServer).withBearerAuthentication(accessToken);
		if (interactionLogger != null) {
			builder.withInteractionLogger(interactionLogger);
		}
		this.gitHubApi = builder.create(apiClass);
	}
}
