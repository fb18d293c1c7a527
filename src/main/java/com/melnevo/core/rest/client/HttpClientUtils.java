package com.melnevo.core.rest.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;

/**
 * Utilities for plain HTTP connections that do not go through a REST client.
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
}
