package com.melnevo.core.rest.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for plain HTTP connections that do not go through a REST client, either through
 * {@link HttpURLConnection} or through Apache HttpClient 4.
 */
public class HttpClientUtils {

	/** How long to wait for the connection and for the answer when checking a connection. */
	private static final Duration CONNECTION_CHECK_TIMEOUT = Duration.ofSeconds(30);

	private HttpClientUtils() {
		throw new UnsupportedOperationException("Utility class");
	}

	/**
	 * Checks that the server at the given HTTP(S) URL can be reached and answers the request. Any HTTP answer counts,
	 * including errors such as 401 or 404, as these show that the server is there.
	 *
	 * @throws java.net.UnknownHostException
	 *             if the host name cannot be resolved
	 * @throws IOException
	 *             if no connection can be made or the server does not answer in time
	 * @throws IllegalArgumentException
	 *             if the URL is no HTTP(S) URL
	 */
	public static void checkHttpConnection(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		if (!(connection instanceof HttpURLConnection httpConnection)) {
			throw new IllegalArgumentException("Not an HTTP(S) URL: " + url);
		}
		httpConnection.setConnectTimeout((int) CONNECTION_CHECK_TIMEOUT.toMillis());
		httpConnection.setReadTimeout((int) CONNECTION_CHECK_TIMEOUT.toMillis());
		httpConnection.setRequestMethod("HEAD");
		httpConnection.setRequestProperty("User-Agent", Retrofit.USER_AGENT);
		try {
			httpConnection.getResponseCode();
		} finally {
			httpConnection.disconnect();
		}
	}
	/**
	 * Creates an Apache HTTP client whose connection, socket and connection request timeouts are the given ones, and
	 * which uses the proxy settings of the system properties.
	 */
	public static CloseableHttpClient createHttpClient(long timeoutMillis) {
		return createHttpClientBuilder(timeoutMillis).build();
	}

	/**
	 * Creates a builder of Apache HTTP clients whose connection, socket and connection request timeouts are the given
	 * ones, and which use the proxy settings of the system properties; callers may configure it further.
	 */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMillis) {
		int timeout = (int) Math.min(timeoutMillis, Integer.MAX_VALUE);
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
				.setConnectionRequestTimeout(timeout).build();
		return HttpClientBuilder.create().useSystemProperties().setUserAgent(Retrofit.USER_AGENT)
				.setDefaultRequestConfig(requestConfig);
	}

	/**
	 * Creates the context for requests to the server of the given URL: with a user name, the given credentials are
	 * sent preemptively with basic authentication to that server; the given cookies are sent along.
	 */
	public static HttpClientContext getContext(String url, String username, String password, List<Cookie> cookies) {
		HttpClientContext context = HttpClientContext.create();
		BasicCookieStore cookieStore = new BasicCookieStore();
		cookies.forEach(cookieStore::addCookie);
		context.setCookieStore(cookieStore);
		if (!StringUtils.isEmpty(username)) {
			URI uri = URI.create(url);
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(host),
					new UsernamePasswordCredentials(username, password));
			AuthCache authCache = new BasicAuthCache();
			authCache.put(host, new BasicScheme());
			context.setCredentialsProvider(credentialsProvider);
			context.setAuthCache(authCache);
		}
		return context;
	}

	/** Executes a GET request of the given URI with the given client and context. */
	public static CloseableHttpResponse executeGet(CloseableHttpClient client, URI uri, HttpClientContext context)
			throws IOException {
		return client.execute(new HttpGet(uri), context);
	}

	/**
	 * Checks that the status of a response is a success (2xx). Otherwise, throws the exception created by the factory
	 * from a message naming the server (e.g. "Webserver"), the URI and the status.
	 */
	public static <X extends Exception> void checkStatusCode(StatusLine statusLine, String serverDescription, URI uri,
			Function<String, X> exceptionFactory) throws X {
		int statusCode = statusLine.getStatusCode();
		if (statusCode < HttpStatus.SC_OK || statusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
			throw exceptionFactory.apply(serverDescription + " answered the request of " + uri + " with status "
					+ statusCode + " " + statusLine.getReasonPhrase() + ".");
		}
	}
}
