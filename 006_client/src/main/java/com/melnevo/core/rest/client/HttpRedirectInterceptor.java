package com.melnevo.core.rest.client;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Interceptor that resolves redirects. Redirects that switch the protocol are not followed, unless the target is an
 * explicitly allowed redirect URL. Redirects to another host or port keep the request but drop the
 * {@code Authorization} header to prevent leaking credentials.
 */
public class HttpRedirectInterceptor implements Interceptor {

	private static final Logger LOGGER = LogManager.getLogger();

	@VisibleForTesting
	static final String TRUSTED_REDIRECTS_PROPERTY_NAME = "com.melnevo.allowed-redirect-urls";

	/**
	 * Redirects that should always be allowed even when the protocol switches. So redirects of the form X ->
	 * accepted_url are allowed.
	 */
	private final List<String> allowedRedirects = readDefaultAllowedRedirects();

	/** The header name of the location header */
	@VisibleForTesting
	public static final String LOCATION_HEADER = "Location";

	/**
	 * Whether we shall not follow any redirects for POST requests.
	 */
	private final boolean disableRedirectsForPost;

	public HttpRedirectInterceptor() {
		this(false);
	}

	public HttpRedirectInterceptor(boolean disableRedirectsForPost) {
		this.disableRedirectsForPost = disableRedirectsForPost;
	}

	private static List<String> readDefaultAllowedRedirects() {
		String allowedRedirectsProperty = System.getProperty(TRUSTED_REDIRECTS_PROPERTY_NAME);
		if (allowedRedirectsProperty == null) {
			return Collections.emptyList();
		}

		return StringUtils.splitToList(allowedRedirectsProperty, ",");
	}

	@Override
	public @NonNull Response intercept(Interceptor.@NonNull Chain chain) throws IOException {
		// The original request always goes through first. Only its response decides whether one
		// follow-up request is made.
		Response response = chain.proceed(chain.request());

		// Follow redirects:

		if (!response.isRedirect()) {
			return response;
		}

		// The method is compared case-insensitively. With disableRedirectsForPost set, the
		// redirect response itself reaches the caller.
		if (disableRedirectsForPost && chain.request().method().equalsIgnoreCase("POST")) {
			return response;
		}

		Request redirectedRequest = createRedirectedRequest(chain, response);
		if (redirectedRequest == null) {
			return response;
		}

		// The response body is from the redirect and therefore irrelevant. We close it and perform a new request.
		response.close();

		// Only one hop is handled here. A second redirect in the returned response is passed back
		// unchanged.
		return chain.proceed(redirectedRequest);
	}

	/**
	 * Creates a follow-up request for the current response or {@code null} if the client shall not follow any
	 * redirects.
	 */
	private @Nullable Request createRedirectedRequest(Chain chain, Response response) {
		LOGGER.traceEntry("Intercepting redirect response for request '{}'.", chain.request().url());

		String locationHeader = response.header(LOCATION_HEADER);
		if (locationHeader == null) {
			LOGGER.debug("Location header not found.");
			return LOGGER.traceExit("Did not follow redirect", null);
		}

		// resolve returns null when the Location cannot be resolved to an http or https URL.
		// Relative locations are resolved against the redirecting request.
		HttpUrl url = response.request().url().resolve(locationHeader);
		if (url == null) {
			LOGGER.debug("Redirect {} -> {} was not followed, because the protocol is not supported.", //
					() -> chain.request().url(), //
					() -> response.request().url());
			return LOGGER.traceExit("Did not follow redirect.", null);
		}

		// Can we follow the redirect at all?

		if (isAllowedRedirect(url)) {
			// Redirects to allowed URLs are followed even if that changes the protocol.
			return LOGGER.traceExit("Followed redirect.", chain.request().newBuilder().url(url.url()).build());
		}

		if (!url.scheme().equals(response.request().url().scheme())) {
			LOGGER.debug("Redirect {} -> {} was not followed, because it switched protocols.", //
					() -> chain.request().url(), //
					() -> response.request().url());
			return LOGGER.traceExit("Did not follow redirect.", null);
		}

		// We will follow the redirect, but if the target differs in host or port, we will remove the authorization
		// header:

		Request.Builder redirectedRequestBuilder = chain.request().newBuilder().url(url.url());
		// Compares the redirecting URL with the target. A different host, port or scheme leads to
		// the credentials being dropped.
		if (!canReuseConnectionFor(response.request().url(), url)) {
			// URL is not allowed for redirect and the target uses another host or port. Redact the authorization
			// header to prevent leaking credentials.
			LOGGER.debug("Redirect {} -> {}: Omitting authorization to not leak credentials.", //
					() -> chain.request().url(), //
					() -> response.request().url());
			redirectedRequestBuilder.removeHeader(HttpConstants.AUTHORIZATION_HEADER_NAME);
		}

		LOGGER.debug("Following redirect {} -> {}.", //
				() -> chain.request().url(), //
				() -> response.request().url());

		return LOGGER.traceExit("Followed redirect.", redirectedRequestBuilder.build());
	}

	/**
	 * Returns whether we allow switching the protocol or changing hosts on the given URL.
	 */
	private boolean isAllowedRedirect(HttpUrl url) {
		// Entries that HttpUrl.parse cannot read become null and never match. For an allowed
		// target, the host, port and scheme must all be equal.
		return allowedRedirects.stream().anyMatch(allowedUrl -> canReuseConnectionFor(url, HttpUrl.parse(allowedUrl)));
	}

	/**
	 * Returns whether both URLs share host, port and scheme, i.e. whether a connection for the previous URL in the
	 * redirect chain could be reused for sending a request to {@code url}.
	 */
	@Contract("null,_ -> false; _, null -> false")
	private static boolean canReuseConnectionFor(@Nullable HttpUrl url, @Nullable HttpUrl other) {
		// A null on either side counts as not reusable. This covers allowed-redirect entries that
		// fail to parse.
		if (url == null || other == null) {
			return false;
		}

		return url.host().equals(other.host()) && //
				url.port() == other.port() && //
				url.scheme().equals(other.scheme());
	}

	@VisibleForTesting
	List<String> getAllowedRedirects() {
		return allowedRedirects;
	}
}
