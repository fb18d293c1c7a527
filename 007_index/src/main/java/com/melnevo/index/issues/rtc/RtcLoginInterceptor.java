/*
 * OkHttp interceptor that logs in to RTC on demand. It sends each request, and when the reply
 * signals that authentication is needed, it runs the supplied login callback and sends the request
 * once more. Requests whose path contains authenticated/identity pass through untouched. Requests
 * to authenticated/j_security_check are accepted on 200 or 302 and fail otherwise. Any other
 * response that is neither successful nor a login prompt becomes an IOException carrying the
 * status and body.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jetbrains.annotations.VisibleForTesting;

public class RtcLoginInterceptor implements Interceptor {

	private static final Logger LOGGER = LogManager.getLogger();

	@VisibleForTesting
	static final String AUTH_REQUIRED_HEADER_NAME = "X-com-ibm-team-repository-web-auth-msg";

	@VisibleForTesting
	static final String AUTH_REQUIRED = "authrequired";

	private final RunnableWithException<ServiceCallException> sendLoginRequests;

	public RtcLoginInterceptor(RunnableWithException<ServiceCallException> sendLoginRequests) {
		this.sendLoginRequests = sendLoginRequests;
	}

	@Override
	public @NonNull Response intercept(@NonNull Chain chain) throws IOException {
		// The request is always sent first; the path checks below only decide how its reply is
		// treated.
		Response response = chain.proceed(chain.request());

		HttpUrl requestUrl = chain.request().url();
		if (isPreLoginRequest(requestUrl)) {
			// Pre-login requests are passed through unchanged
			return response;
		}
		if (isLoginRequest(requestUrl)) {
			return interceptLoginRequest(response);
		}

		if (isSuccessfulResponse(response)) {
			return response;
		} else if (!isLoginRequired(response)) {
			// The body is read into the message before the response is closed, since a closed body
			// can no longer be read.
			String message = "Request to  " + requestUrl + " failed: " + response.code();
			if (response.body() != null) {
				message += "\nResponse content: " + response.body().string();
			}

			response.close();
			throw new IOException(message);
		}

		LOGGER.info("Request to {} failed because we are not logged in. Logging in.", requestUrl);
		// Closed before the login and retry so that the unauthenticated response's resources are
		// released.
		response.close();

		try {
			sendLoginRequests.run();
		} catch (ServiceCallException e) {
			// Login failures surface to OkHttp callers as an IOException wrapping the callback's
			// exception.
			throw new IOException(e);
		}

		// Retry the original request after logging in
		return chain.proceed(chain.request().newBuilder().build());
	}

	private boolean isPreLoginRequest(HttpUrl requestUrl) {
		return requestUrl.encodedPath().contains("authenticated/identity");
	}

	private boolean isLoginRequest(HttpUrl requestUrl) {
		return requestUrl.encodedPath().contains("authenticated/j_security_check");
	}

	private Response interceptLoginRequest(Response response) throws IOException {
		if (response.code() == 200) {
			return response;
		}

		if (response.code() == 302) {
			// A redirect is also accepted as a response to the login
			return response;
		} else {
			throw new IOException("Login failed: " + response.message());
		}
	}

	private static boolean isSuccessfulResponse(Response response) {
		// A 200 status alone is not success. A 200 that carries the auth-required header with
		// value "authrequired" counts as needing login instead.
		return response.code() == 200 && !hasAuthRequiredHeader(response);
	}

	private static boolean isLoginRequired(Response response) {
		// Any other code without the header, for example 404 or 500, is treated as a plain failure
		// by intercept.
		return response.code() == 302 || response.code() == 401 || hasAuthRequiredHeader(response);
	}

	private static boolean hasAuthRequiredHeader(Response response) {
		String authRequiredHeader = response.header(AUTH_REQUIRED_HEADER_NAME);
		// The header value must equal "authrequired" exactly; a missing header or any other value
		// does not count.
		return authRequiredHeader != null && authRequiredHeader.equals(AUTH_REQUIRED);
	}
}
