package com.melnevo.core.rest.client;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.core.rest.client.authentication.ICustomAuthenticationInterceptor;
import com.melnevo.core.rest.client.authentication.ntlm.NtlmAuthenticator;
import com.melnevo.core.rest.client.calladapter.SynchronousCallAdapterFactory;
import com.melnevo.core.rest.client.converter.ConverterFactory;
import com.melnevo.core.rest.client.converter.IBodyConverterProfilingMonitor;
import com.melnevo.core.rest.client.cookie.CookieUtils;
import com.melnevo.core.rest.client.logging.LoggingInterceptor;
import com.melnevo.core.rest.client.metrics.PrometheusMetricsInterceptor;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;

/** HTTP client to perform service calls. */
@SuppressWarnings("NotNullFieldNotInitialized")
public class Retrofit {

	/** User-Agent the HTTP client uses to identify itself. */
	public static final String USER_AGENT = "Melnevo/" + EMelnevoVersion.CURRENT_VERSION + " ("
			+ SystemUtils.getHostName() + ")";

	/** Read timeout for long running requests. */
	private static final int DEFAULT_READ_TIMEOUT_IN_SECONDS = 180;

	/** The type of authentication to use HTTP Basic. */
	@VisibleForTesting
	static final String BASIC_AUTHENTICATION_PREFIX = "Basic";

	/** Authentication prefix to be used if the authentication is performed via an access token */
	public static final String BEARER_AUTHENTICATION_PREFIX = "Bearer";

	private static final String USER_AGENT_HEADER_NAME = "User-Agent";

	private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";

	private static final Logger LOGGER = LogManager.getLogger();

	/** The {@link SSLContext} to overwrite the create http client sslContent with */
	private static @Nullable SSLContext sslContext = null;

	/** Allows to override actual API implementation by a purely synthetic implementation for testing purposes. */
	private static final ConcurrentHashMap<String, IRetrofitApi> API_MOCKS_BY_CLASS_NAME = new ConcurrentHashMap<>();

	/** Retrofit HTTP client */
	private final retrofit2.Retrofit retrofit;

	private Retrofit(retrofit2.Retrofit retrofit) {
		this.retrofit = retrofit;
	}

	/** Sets a custom {@link SSLContext} for all created http clients */
	@SuppressWarnings("unused")
	public static void overwriteSslContext(SSLContext customSslContext) {
		sslContext = customSslContext;
	}

	/**
	 * Creates a service interface instance using the defined endpoints specified in the interface.
	 * 
	 * @param apiClass the service interface to create.
	 */
	public <T extends IRetrofitApi> T create(Class<T> apiClass) {
		if (API_MOCKS_BY_CLASS_NAME.containsKey(apiClass.getName())) {
			return apiClass.cast(API_MOCKS_BY_CLASS_NAME.get(apiClass.getName()));
		}
		return retrofit.create(apiClass);
	}

	/** Registers a mock implementation of an {@link IRetrofitApi} for testing. */
	@TestOnly
	public static <T extends IRetrofitApi> void registerApiForTesting(Class<T> apiClass, T mock) {
		API_MOCKS_BY_CLASS_NAME.put(apiClass.getName(), mock);
	}

	/** De-registers a mock implementation of an {@link IRetrofitApi} registered via {@link #registerApiForTesting}. */
	@TestOnly
	public static <T extends IRetrofitApi> void deregisterApiForTesting(Class<T> apiClass) {
		API_MOCKS_BY_CLASS_NAME.remove(apiClass.getName());
	}

	/**
	 * Executes a service call and returns the body.
	 * 
	 * @throws ServiceCallException if a problem occurred talking to the server.
	 */
	public static <T> Optional<T> executeServiceCall(Call<T> serviceCall) throws ServiceCallException {
		Response<T> response = executeRaw(serviceCall);
		return Optional.ofNullable(response.body());
	}

	/**
	 * Executes a service call and returns the HTTP status code.
	 * 
	 * @throws ServiceCallException if a problem occurred talking to the server.
	 */
	public static int executeServiceCallAndGetStatus(Call<?> serviceCall) throws ServiceCallException {
		Response<?> response = executeRaw(serviceCall);
		return response.code();
	}

	/**
	 * Executes a service call and returns the headers and body.
	 * 
	 * @throws ServiceCallException if a problem occurred talking to the server.
	 */
	@SuppressWarnings("unused")
	public static <T> Pair<Headers, Optional<T>> executeServiceCallAndGetHeaders(Call<T> serviceCall)
			throws ServiceCallException {
		Response<T> response = executeRaw(serviceCall);
		return Pair.createPair(response.headers(), Optional.ofNullable(response.body()));
	}

	private static <T> Response<T> executeRaw(Call<T> serviceCall) throws ServiceCallException {
		Response<T> response;
		try {
			response = serviceCall.execute();
		} catch (IOException e) {
			throw new ServiceCallException(
					"Failed to execute request " + serviceCall.request().url() + ". Error message:\n" + e.getMessage(),
					e);
		}

		if (!response.isSuccessful()) {
			throw new ServiceCallException(serviceCall.request().url().uri(), response.message(), response.code(),
					readErrorBody(response));
		}
		return response;
	}

	private static <T> String readErrorBody(Response<T> response) {
		try (ResponseBody errorBody = response.errorBody()) {
			if (errorBody == null) {
				return "";
			} else {
				String contentType = response.headers().get(CONTENT_TYPE_HEADER_NAME);
				if (contentType != null && contentType.contains("text/html")) {
					LOGGER.warn("Got HTML as error body:");
					LOGGER.warn(errorBody.string());
					return "Check the service log for details.";
				} else {
					return errorBody.string();
				}
			}
		} catch (IOException e) {
			return "(failed to read error body from response)";
		}
	}

	public static Builder builder(String baseUrl) {
		return new Builder(baseUrl);
	}

	/** Builder for the HTTP client. */
	public static class Builder {

		private static final ConcurrentHashMap<String, HttpRequestRateLimiter> RATE_LIMITERS_BY_BASE_URL = new ConcurrentHashMap<>();

		private long readTimeoutInSeconds = DEFAULT_READ_TIMEOUT_IN_SECONDS;

		private final String baseUrl;

		private @Nullable String username;

		private @Nullable String password = null;

		private @Nullable Charset basicAuthEncodingCharset;

		private @Nullable Logger interactionLogger;

		private final List<Interceptor> interceptors = new ArrayList<>(Collections.singleton(createUserAgentInterceptor()));

		private final List<String> cookies = new ArrayList<>();

		private boolean preserveCookies;

		/**
		 * Must get initialized by using a method from {@link #withAuthenticationMode}.
		 */
		private @Nullable ERestClientAuthenticationMode authenticationMode = null;

		/**
		 * The object mapper to be used for deserializing JSON responses. This can be overridden by other methods.
		 */
		private @Nullable ObjectMapper objectMapper = JsonUtils.getObjectMapper();

		/**
		 * Converter factories that will be added after the JSON converter factory of the object mapper,
		 * therefore these factories will only be used for types the JSON converter does not handle.
		 */
		private final List<Converter.Factory> converterFactories = new ArrayList<>();

		private IBodyConverterProfilingMonitor deserializationProfilingMonitor = IBodyConverterProfilingMonitor.NO_OP_PROFILER;

		private final List<BiConsumerWithException<ResponseBody, Type, IOException>> responseValidators = new ArrayList<>();

		private boolean disableRedirectsForPost = false;

		private @Nullable HttpRequestRetryPolicy retryPolicy = HttpRequestRetryPolicy.SYSTEM_DEFAULT;

		private boolean wasBuiltAlready = false;

		private boolean retryOnConnectionFailure = false;

		private Builder(String baseUrl) {
			Preconditions.checkArgument(!StringUtils.isEmpty(baseUrl), "Base URL should not be empty.");

			this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		}

		/** Returns the configured HTTP client. */
		public Retrofit build() {
			Preconditions.checkState(!wasBuiltAlready, "Cannot build the same builder twice");
			wasBuiltAlready = true;

			retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder().client(buildClient())
					.baseUrl(baseUrl);

			builder.addCallAdapterFactory(new SynchronousCallAdapterFactory());

			if (objectMapper != null) {
				builder.addConverterFactory(
						ConverterFactory.create(objectMapper, responseValidators, deserializationProfilingMonitor));
			} else {
				// response validators only work set up on the object mapper
				Preconditions.checkState(responseValidators.isEmpty(),
						"Setting custom response validators without an object mapper is not supported.");
			}

			for (Converter.Factory converterFactory : converterFactories) {
				builder.addConverterFactory(converterFactory);
			}

			return new Retrofit(builder.build());
		}

		/**
		 * Creates an instance of the given interface which can be used to make service calls.
		 * 
		 * @param apiClass the service interface to create.
		 */
		public <T extends IRetrofitApi> T create(Class<T> apiClass) {
			return build().create(apiClass);
		}

		/** Returns the configured HTTP client. */
		@Deprecated
		public OkHttpClient buildOkHttpClient() {
			return buildClient();
		}

		/** Logs the details of all communication that happens with the server to the given logger. */
		public Builder withInteractionLogger(Logger interactionLogger) {
			this.interactionLogger = interactionLogger;
			return this;
		}

		/** Use no authentication */
		public Builder withNoAuthentication() {
			authenticationMode = ERestClientAuthenticationMode.NONE;
			username = null;
			password = null;
			return this;
		}

		/** Use Basic Authentication for the domain and NTLM for the machine account. */
		public Builder withBasicNTLMAuthentication(String username, String password,
				@Nullable Charset basicAuthEncodingCharset) {
			authenticationMode = ERestClientAuthenticationMode.BASIC_NTLM;
			this.username = username;
			this.password = password;
			this.basicAuthEncodingCharset = basicAuthEncodingCharset;
			return this;
		}

		/** Use Basic Authentication for the domain and NTLM for the machine account. */
		public Builder withBasicNTLMAuthentication(String username, String password) {
			return withBasicNTLMAuthentication(username, password, null);
		}

		/**
		 * Use HTTP Basic Authentication. The credentials are encoded with the given charset, or ISO-8859-1 if it is
		 * {@code null}.
		 */
		public Builder withBasicAuthentication(String username, String password,
				@Nullable Charset encodingCharset) {
			authenticationMode = ERestClientAuthenticationMode.BASIC;
			this.username = username;
			this.password = password;
			basicAuthEncodingCharset = encodingCharset;
			return this;
		}

		/**
		 * Use OAuth 2.0 Bearer Authentication: Provide an access token directly and
		 * use this authentication to authenticate with the obtained access token.
		 */
		public Builder withBearerAuthentication(String token) {
			authenticationMode = ERestClientAuthenticationMode.BEARER;
			username = null;
			password = token;
			return this;
		}

		/**
		 * Use JWT Authentication: Provide a JWT token directly and
		 * use this authentication to authenticate with the given token.
		 */
		public Builder withJWTAuthentication(String token) {
			authenticationMode = ERestClientAuthenticationMode.JWT;
			username = null;
			password = token;
			return this;
		}

		/** Use Digest Authentication with the given credentials. */
		public Builder withDigestAuthentication(String username, String password) {
			authenticationMode = ERestClientAuthenticationMode.DIGEST;
			this.username = username;
			this.password = password;
			return this;
		}

		/** Sets the given authentication mode with the given credentials. */
		public Builder withAuthenticationMode(ERestClientAuthenticationMode authenticationMode, String username,
				String passwordOrToken) {
			return switch (authenticationMode) {
				case NONE -> withNoAuthentication();
				case BASIC -> withBasicAuthentication(username, passwordOrToken, basicAuthEncodingCharset);
				case BEARER -> withBearerAuthentication(passwordOrToken);
				case DIGEST -> withDigestAuthentication(username, passwordOrToken);
				case BASIC_NTLM -> withBasicNTLMAuthentication(username, passwordOrToken, basicAuthEncodingCharset);
				case JWT -> withJWTAuthentication(passwordOrToken);
			};
		}

		/**
		 * Use a custom authentication mode that is used by adding the
		 * given interceptor to all REST requests.
		 */
		public Builder withCustomAuthenticationInterceptor(ICustomAuthenticationInterceptor interceptor) {
			authenticationMode = ERestClientAuthenticationMode.NONE;
			username = null;
			password = null;
			interceptors.add(interceptor);
			return this;
		}

		/** Configures the HTTP client to perform the given interceptors. */
		public Builder withInterceptors(Interceptor... interceptors) {
			Collections.addAll(this.interceptors, interceptors);
			return this;
		}

		/**
		 * Sets the given cookies in the format
		 * {@code NAME=VALUE; Domain=DOMAIN_VALUE; Path=PATH_VALUE; Max-Age=EXPIRATION_IN_SECONDS_VALUE; Secure; HttpOnly}
		 * having at the very least the {@code NAME} and {@code VALUE} set.
		 */
		public Builder withCookies(List<String> cookies) {
			this.cookies.addAll(cookies);
			return this;
		}

		/**
		 * also saves and reuses cookies that it receives from server responses until they expire.
		 */
		public Builder withPreservedCookies() {
			this.preserveCookies = true;
			return this;
		}

		/**
		 * Disables following HTTP 301 and 302 redirects when the HTTP call in question is a POST request.
		 */
		public Builder withDisabledRedirectsForPost() {
			disableRedirectsForPost = true;
			return this;
		}

		/** The time to wait for a read to complete before aborting the request. */
		public Builder withReadTimeout(long readTimeoutInSeconds) {
			this.readTimeoutInSeconds = readTimeoutInSeconds;
			return this;
		}

		/** The time to wait for a read to complete before aborting the request. */
		public Builder withReadTimeout(Duration readTimeout) {
			return withReadTimeout(readTimeout.toSeconds());
		}

		/** Sets an optional object mapper to use for deserializing JSON responses. */
		public Builder withObjectMapper(ObjectMapper objectMapper) {
			this.objectMapper = objectMapper;
			return this;
		}

		/**
		 * Configures a retry policy.
		 *
		 * Do not set this unless you really know what you are doing. The standard use case is handled implicitly by
		 * {@link HttpRequestRetryPolicy#SYSTEM_DEFAULT}, which the given policy replaces.
		 *
		 * @param retryPolicy the retry policy or {@code null} to disable any retries.
		 */
		public Builder withRetryPolicy(@Nullable HttpRequestRetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
			return this;
		}

		/**
		 * Sets a list of {@link BiConsumerWithException}s which are used to
		 * validate server responses.
		 */
		@SafeVarargs
		final public Builder withResponseValidators(
				BiConsumerWithException<ResponseBody, Type, IOException>... validators) {
			responseValidators.addAll(List.of(validators));
			return this;
		}

		/**
		 * Adds a {@link Converter.Factory} after the JSON deserialization has been set up,
		 * allowing fallback parsing.
		 */
		final public Builder withConverterFactory(Converter.Factory converterFactory) {
			this.converterFactories.add(converterFactory);
			return this;
		}

		/**
		 * Tells OkHttp to retry on connection failure.
		 * Only needed for specific, "staged" tests.
		 */
		@TestOnly
		final public Builder withRetryOnConnectionFailure() {
			this.retryOnConnectionFailure = true;
			return this;
		}

		/** Sets the profiling monitor to be used for deserialization time profiling. */
		public Builder withDeserializationProfilingMonitor(IBodyConverterProfilingMonitor profilingMonitor) {
			deserializationProfilingMonitor = profilingMonitor;
			return this;
		}

		/**
		 * Set a custom rate limiter.
		 *
		 * @param rateLimiter to be registered rate limiter
		 */
		public Builder withCustomRateLimiter(@NonNull HttpRequestRateLimiter rateLimiter) {
			RATE_LIMITERS_BY_BASE_URL.put(baseUrl, rateLimiter);
			return this;
		}

		/** Builds the TS service client */
		private OkHttpClient buildClient() {
			Preconditions.checkState(authenticationMode != null,
					"Must set an authentication mode. If no authentication should be used, please set this explicitly.");

			CookieJar cookieJar = createCookieJar();
			OkHttpClient.Builder clientBuilder = getHttpClientBuilder(cookieJar);
			clientBuilder.readTimeout(readTimeoutInSeconds, TimeUnit.SECONDS);

			addAuthenticationInterceptor(username, password, basicAuthEncodingCharset, authenticationMode,
					clientBuilder);

			interceptors.forEach(clientBuilder::addInterceptor);

			clientBuilder.setRetryOnConnectionFailure$okhttp(retryOnConnectionFailure);

			// Redirects are handled by the HttpRedirectInterceptor, so the client must not follow them itself
			clientBuilder.setFollowRedirects$okhttp(false);

			if (retryPolicy != null) {
				clientBuilder.addInterceptor(retryPolicy.createInterceptor());
			}

			clientBuilder.addInterceptor(new HttpRedirectInterceptor(disableRedirectsForPost));
			clientBuilder.addInterceptor(createRateLimitingInterceptor(baseUrl));
			clientBuilder.addInterceptor(new PrometheusMetricsInterceptor());

			if (interactionLogger != null) {
				clientBuilder.addInterceptor(
						new LoggingInterceptor(HttpLoggingInterceptor.Level.BODY, Level.DEBUG, interactionLogger));
			}
			return clientBuilder.build();
		}

		private static HttpRequestRateLimiter createRateLimitingInterceptor(String baseUrl) {
			return RATE_LIMITERS_BY_BASE_URL.computeIfAbsent(baseUrl, ignored -> new HttpRequestRateLimiter());
		}

		private @Nullable CookieJar createCookieJar() {
			if (cookies.isEmpty() && !preserveCookies) {
				return null;
			}

			return createCookieJar(CollectionUtils
					.map(CookieUtils.parseCookies(URI.create(baseUrl), cookies), Builder::asOkHttpCookie),
					preserveCookies);
		}

		private static CookieJar createCookieJar(List<Cookie> cookies, boolean preserveCookies) {
			return new CookieJar() {
				private final Set<Cookie> storedCookies = new HashSet<>();

				@Override
				public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> serverCookies) {
					if (preserveCookies) {
						storedCookies.addAll(serverCookies);
					}
				}

				@Override
				public @NonNull
				List<Cookie> loadForRequest(@NonNull HttpUrl url) {
					List<Cookie> cookiesForRequest = new ArrayList<>(cookies);
					cookiesForRequest.addAll(storedCookies);
					return CollectionUtils.filter(cookiesForRequest, c -> c.matches(url)
							&& c.expiresAt() > System.currentTimeMillis());
				}
			};
		}

		private static Cookie asOkHttpCookie(com.melnevo.core.rest.client.cookie.Cookie cookie) {
			return new Cookie.Builder().domain(cookie.getDomain()).name(cookie.getName()).value(cookie.getValue())
					.path(cookie.getPath()).build();
		}

		/** Adds interceptor to send a user agent header */
		private static Interceptor createUserAgentInterceptor() {
			return chain -> {
				Request newRequest = chain.request().newBuilder().addHeader(USER_AGENT_HEADER_NAME, USER_AGENT).build();
				return chain.proceed(newRequest);
			};
		}

		/** Add authentication interceptor to set an Authorization header */
		private static void addAuthenticationInterceptor(String username, String password,
				@Nullable Charset basicAuthEncodingCharset, ERestClientAuthenticationMode authenticationMode,
				OkHttpClient.Builder clientBuilder) {
			switch (authenticationMode) {
				case NONE:
					break;
				case BASIC:
					clientBuilder.addInterceptor(
							createAuthenticatingBasicInterceptor(username, password, basicAuthEncodingCharset));
					break;
				case BEARER:
					clientBuilder.addInterceptor(createAuthenticatingBearerInterceptor(password));
					break;
				case DIGEST:
					Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
					Credentials credentials = new Credentials(username, password);
					Authenticator authenticator = new DigestAuthenticator(credentials);
					clientBuilder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
							.addInterceptor(new AuthenticationCacheInterceptor(authCache));
					break;

				case BASIC_NTLM:
					addBasicNtlmAuthenticationInterceptors(username, password, basicAuthEncodingCharset, clientBuilder);
					break;
				case JWT:
					clientBuilder.addInterceptor(createAuthenticatingJWTTokenInterceptor(password));
					break;
				default:
					throw new IllegalArgumentException("Unsupported authentication mode " + authenticationMode);
			}
		}

		private static void addBasicNtlmAuthenticationInterceptors(String username, String password,
				@Nullable Charset basicAuthEncodingCharset, OkHttpClient.Builder clientBuilder) {
			clientBuilder
					.addInterceptor(createAuthenticatingBasicInterceptor(username, password, basicAuthEncodingCharset));
			// Basic + NTLM authentication is restricted to HTTP/1.1
			clientBuilder.authenticator(new NtlmAuthenticator(username, password));
			clientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
		}

		private static Interceptor createAuthenticatingBasicInterceptor(String username, String password,
				@Nullable Charset encodingCharset) {
			return chain -> {
				String credentials = username + ":" + password;
				byte[] credentialsBytes = credentials
						.getBytes(Optional.ofNullable(encodingCharset).orElse(StandardCharsets.ISO_8859_1));
				String base64AuthInfo = Base64.getEncoder().encodeToString(credentialsBytes);
				Request newRequest = chain.request().newBuilder()
						.addHeader("Authorization", BASIC_AUTHENTICATION_PREFIX + " " + base64AuthInfo).build();
				return chain.proceed(newRequest);
			};
		}

		private static Interceptor createAuthenticatingBearerInterceptor(String accessToken) {
			return chain -> {
				Request newRequest = chain.request().newBuilder()
						.addHeader("Authorization", BEARER_AUTHENTICATION_PREFIX + " " + accessToken).build();
				return chain.proceed(newRequest);
			};
		}

		private static Interceptor createAuthenticatingJWTTokenInterceptor(String accessToken) {
			return chain -> {
				Request newRequest = chain.request().newBuilder().addHeader("Authorization", "JWT" + " " + accessToken)
						.build();
				return chain.proceed(newRequest);
			};
		}

		private static OkHttpClient.Builder getHttpClientBuilder(@Nullable CookieJar cookieJar) {
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
			if (sslContext != null) {
				clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), new TrustAllCertificatesManager());
			}
			if(cookieJar != null) {
				clientBuilder.cookieJar(cookieJar);
			}
			ProxyAuthenticationUtils.readFromSystemProperties()
					.map(ProxyAuthenticationUtils.ProxyCredentials::toBasicAuthHeader).ifPresent(
							header -> ProxyAuthenticationUtils.setProxyAuthenticationHeader(clientBuilder, header));
			return clientBuilder;
		}
	}

}
