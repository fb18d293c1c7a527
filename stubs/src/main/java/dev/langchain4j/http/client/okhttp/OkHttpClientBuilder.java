// Stand-in for langchain4j-http-client-okhttp (not served by any registry): builds a langchain4j HTTP client on OkHttp.
package dev.langchain4j.http.client.okhttp;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;

import java.time.Duration;

import okhttp3.OkHttpClient;

/**
 * Builds a langchain4j {@link HttpClient} that sends its requests with OkHttp.
 */
public class OkHttpClientBuilder implements HttpClientBuilder {

	private OkHttpClient.Builder okHttpClientBuilder;

	private Duration connectTimeout;

	private Duration readTimeout;

	/**
	 * Sets the OkHttp builder (interceptors, proxy, ...) the client is built from.
	 */
	public OkHttpClientBuilder okHttpClientBuilder(OkHttpClient.Builder okHttpClientBuilder) {
		this.okHttpClientBuilder = okHttpClientBuilder;
		return this;
	}

	/**
	 * Returns the connect timeout, or null if none is set.
	 */
	@Override
	public Duration connectTimeout() {
		return connectTimeout;
	}

	/**
	 * Sets the connect timeout.
	 */
	@Override
	public OkHttpClientBuilder connectTimeout(Duration connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	/**
	 * Returns the read timeout, or null if none is set.
	 */
	@Override
	public Duration readTimeout() {
		return readTimeout;
	}

	/**
	 * Sets the read timeout.
	 */
	@Override
	public OkHttpClientBuilder readTimeout(Duration readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	/**
	 * Builds the client from the OkHttp builder (a new one if none is set), applying the timeouts that are set.
	 */
	@Override
	public HttpClient build() {
		OkHttpClient.Builder builder = okHttpClientBuilder != null ? okHttpClientBuilder : new OkHttpClient.Builder();
		if (connectTimeout != null) {
			builder.connectTimeout(connectTimeout);
		}
		if (readTimeout != null) {
			builder.readTimeout(readTimeout);
		}
		return new OkHttpHttpClient(builder.build());
	}
}
