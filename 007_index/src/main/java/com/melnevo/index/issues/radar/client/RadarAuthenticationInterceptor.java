package com.melnevo.index.issues.radar.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.client.authentication.ICustomAuthenticationInterceptor;

import java.io.IOException;
import java.time.Duration;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Interceptor that adds the Radar authentication token to the requests.
 */
public class RadarAuthenticationInterceptor implements ICustomAuthenticationInterceptor {

	/** The name of the header that provides the application id that is paired with the token. */
	public static final String APP_ID_HEADER_NAME = "X-Apple-Client-App-ID";
	/** The name of the header that provides the 2FA token. */
	public static final String A3_TOKEN_HEADER_NAME = "X-Apple-IDMS-A3-Token";
	/** The name of the header that provides the ID of the authenticated user. */
	public static final String USER_ID_HEADER_NAME = "X-Apple-User-ID";
	/** The name of the header that provides the authentication token after successful 2FA. */
	private static final String RADAR_AUTHENTICATION_HEADER_NAME = "Radar-Authentication";

	private final AccessTokenIndex accessTokenIndex;
	private final RadarClient.RadarAuthenticator authenticator;
	private final String radarBaseUrl;

	public RadarAuthenticationInterceptor(String radarBaseUrl, AccessTokenIndex accessTokenIndex,
										  RadarClient.RadarAuthenticator authenticator) {
		this.radarBaseUrl = radarBaseUrl;
		this.authenticator = authenticator;
		this.accessTokenIndex = accessTokenIndex;
	}

	@VisibleForTesting
	public static String getTokenName(String radarBaseUrl) {
		return "##Radar##" + radarBaseUrl;
	}

	@Override
	public @NonNull Response intercept(Interceptor.@NonNull Chain chain) throws IOException {
		String token;
		// A cached token is reused; a new one is requested only when none is stored, with 30
		// minutes passed as the token lifetime.
		try {
			token = accessTokenIndex.getOrCreateToken(getTokenName(radarBaseUrl), Duration.ofMinutes(30),
					() -> authenticator.requestAuthenticationToken().toAccessToken());
		} catch (StorageException | ServiceCallException e) {
			// Storage and service failures are wrapped in IOException because that is the only
			// checked exception an OkHttp interceptor may throw.
			throw new IOException("Could not retrieve Radar authentication token", e);
		}
		CCSMAssert.isNotNull(token, "Radar authentication token must not be null after request.");
		// header replaces any existing value of the authentication header instead of adding a
		// second one.
		Request newRequest = chain.request().newBuilder().header(RADAR_AUTHENTICATION_HEADER_NAME, token).build();
		return chain.proceed(newRequest);
	}

}
