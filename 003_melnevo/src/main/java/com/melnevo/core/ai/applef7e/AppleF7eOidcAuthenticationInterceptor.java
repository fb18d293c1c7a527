package com.melnevo.core.ai.applef7e;

import com.nimbusds.jwt.JWT;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ModelParametersBase;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OidcTokenManager;

import java.io.IOException;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.solmerio.lib.commons.factory.IFactory;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Attaches OIDC tokens as Bearer tokens to Apple f7e API requests.
 *
 * <p>Tokens are obtained from {@link OidcTokenManager}, and an expired token is replaced by a fresh one
 * before a request is sent. If no token is available, a
 * {@link OidcStepUpAuthenticationRequiredException} is thrown when creating the interceptor, which
 * prevents the request from being sent and enables interactive OIDC authentication.
 */
class AppleF7eOidcAuthenticationInterceptor implements Interceptor {

	/**
	 * Value sent in the {@code X-Forwarded-For} header when no user IP address is known.
	 */
	private static final String UNKNOWN_IP_ADDRESS = "unknown";

	/**
	 * The token sent with the next request; replaced in place when it has expired, so one
	 * interceptor instance carries a single current token.
	 */
	private JWT currentToken;

	/**
	 * Fetches a token for the user and configuration captured at creation; reused for every later
	 * refresh.
	 */
	private final IFactory<Optional<JWT>, ServiceCallException> tokenFactory;

	/**
	 * The value of the {@code X-Forwarded-For} header attached to every request, resolved once
	 * when the interceptor is created.
	 */
	private final String forwardedFor;

	private AppleF7eOidcAuthenticationInterceptor(JWT currentToken,
			IFactory<Optional<JWT>, ServiceCallException> tokenFactory, String forwardedFor) {
		this.currentToken = currentToken;
		this.tokenFactory = tokenFactory;
		this.forwardedFor = forwardedFor;
	}

	/**
	 * Creates an interceptor that uses the token from the OIDC configuration.
	 *
	 * @throws OidcStepUpAuthenticationRequiredException if user token is not available
	 * @throws AiModelResolutionException                if user token lookup fails
	 */
	static @NonNull Interceptor create(@Nullable OidcTokenManager oidcTokenManager,
									   String openIdConfigId, ModelParametersBase parameters)
			throws OidcStepUpAuthenticationRequiredException, AiModelResolutionException {

		// The user is checked before the token manager so that a missing user always leads to
		// step-up authentication rather than a resolution failure.
		var user = parameters.getUser();
		if (user == null) {
			throw new OidcStepUpAuthenticationRequiredException(
					"User context required for LLM authentication. Please authenticate via OpenID Connect.",
					openIdConfigId);
		}

		if (oidcTokenManager == null) {
			throw new AiModelResolutionException("OidcTokenManager not set");
		}

		IFactory<Optional<JWT>, ServiceCallException> tokenFactory =
				() -> oidcTokenManager.getValidIdToken(user, openIdConfigId);

		// Fetching the token eagerly means a missing token is reported while building the client,
		// before any request is sent.
		try {
			Optional<JWT> idToken = tokenFactory.create();
			if (idToken.isEmpty()) {
				throw new OidcStepUpAuthenticationRequiredException(
						"No OIDC access token available for user. Please authenticate via OpenID Connect.",
						openIdConfigId);
			}
			// A null user IP address falls back to "unknown", so the forwarded header is always
			// sent with some value.
			return new AppleF7eOidcAuthenticationInterceptor(idToken.get(), tokenFactory,
					Optional.ofNullable(parameters.getUserIpAddress()).orElse(UNKNOWN_IP_ADDRESS));
		} catch (ServiceCallException e) {
			throw new AiModelResolutionException("Failed to get OIDC access token", e);
		}
	}

	@Override
	public @NonNull Response intercept(Chain chain) throws IOException {
		Request originalRequest = chain.request();

		Request.Builder requestBuilder = originalRequest.newBuilder();
		// Ensure we have a non-expired token, refreshing if necessary
		requestBuilder.header("Authorization", "Bearer " + ensureFreshToken().serialize());
		// Forward the IP address of the originating user
		requestBuilder.header("X-Forwarded-For", forwardedFor);

		return chain.proceed(requestBuilder.build());
	}

	/**
	 * Ensures the current token is valid, refreshing if expired. Throws {@link IOException} if the
	 * expired token cannot be refreshed.
	 */
	private JWT ensureFreshToken() throws IOException {
		// The refresh is not synchronized; concurrent requests may each refresh an expired token,
		// and the last assignment wins.
		if (OidcTokenManager.isTokenExpired(currentToken)) {
			try {
				// An empty result after expiry is reported as an IOException, so OkHttp fails the
				// call instead of sending it without authorization.
				currentToken = this.tokenFactory.create().orElseThrow(
						() -> new IOException("Failed to retrieve a fresh OIDC access token"));
			} catch (ServiceCallException e) {
				throw new IOException("Failed to retrieve a fresh OIDC access token", e);
			}
		}
		return currentToken;
	}

}
