package com.melnevo.core.rest.client;

import java.util.Locale;
import java.util.Optional;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

/**
 * Utilities for working with proxies in our http client, such as reading proxy credentials from system properties.
 */
@NullMarked
public final class ProxyAuthenticationUtils {
	private static final String PROXY_AUTHORIZATION_HEADER = "Proxy-Authorization";

	private static final String PROXY_USER_PROPERTY = "proxyUser";
	private static final String PROXY_PASSWORD_PROPERTY = "proxyPassword";

	/** Record holding credentials for a proxy. */
	public record ProxyCredentials(String user, String password) {
		/** Returns a string that can be used for a basic-auth header. */
		public String toBasicAuthHeader() {
			return Credentials.basic(user, password);
		}
	}

	/**
	 * Reads proxy credentials from system properties. Tries to load proxy credentials in the given preference order:
	 * <ol>
	 * <li>{@code https.proxyUser} & {@code https.proxyPassword} for HTTPS</li>
	 * <li>{@code http.proxyUser} & {@code http.proxyPassword} for HTTP</li>
	 * </ol>
	 * <p>
	 * Returns {@link Optional#empty()} iff the user or password is {@code null}.
	 */
	static Optional<ProxyCredentials> readFromSystemProperties() {
		// HTTPS credentials take precedence. HTTP ones are read only when the HTTPS user or
		// password is missing.
		return readFromSystemProperties("https").or(() -> readFromSystemProperties("http"));
	}

	/**
	 * Reads the credentials of the proxy for the given HTTP scheme (HTTP/HTTPS) from the system properties.
	 * <p>
	 * Returns {@link Optional#empty()} iff the user or password is {@code null}.
	 */
	public static Optional<ProxyCredentials> readFromSystemProperties(String scheme) {
		String proxyUser = System.getProperty(scheme + "." + PROXY_USER_PROPERTY);
		String proxyPassword = System.getProperty(scheme + "." + PROXY_PASSWORD_PROPERTY);

		// Both properties must be set. A user without a password, or the reverse, gives no
		// credentials at all.
		if (proxyUser != null && proxyPassword != null) {
			return Optional.of(new ProxyCredentials(proxyUser, proxyPassword));
		}

		return Optional.empty();
	}

	/**
	 * Reads the credentials of the proxy through which a destination with the given URI scheme (HTTP/HTTPS, in any
	 * case) is reached from the system properties, see {@link #readFromSystemProperties(String)}.
	 */
	public static Optional<ProxyCredentials> readFromSystemPropertiesForDestination(String scheme) {
		return readFromSystemProperties(scheme.toLowerCase(Locale.ROOT));
	}

	/**
	 * Configures the builder's proxy authenticator to authenticate with the proxy credentials that the system
	 * properties hold for destinations with the given URI scheme (HTTP/HTTPS), see
	 * {@link #readFromSystemPropertiesForDestination(String)}; without such credentials, the builder is left as it is.
	 */
	public static void configureProxyAuthentication(OkHttpClient.Builder builder, String scheme) {
		readFromSystemPropertiesForDestination(scheme)
				.ifPresent(credentials -> setProxyAuthenticationHeader(builder, credentials.toBasicAuthHeader()));
	}

	/**
	 * Configures the builder's proxy authenticator to authenticate with the given header value.
	 */
	static void setProxyAuthenticationHeader(OkHttpClient.Builder builder, String proxyAuthHeader) {
		// The authenticator runs after the proxy rejects a request, typically with 407.
		builder.proxyAuthenticator((route, response) -> {
			String previousProxyAuth = response.request().header(PROXY_AUTHORIZATION_HEADER);
			// If this exact header was already sent and rejected, it returns null. That stops a
			// retry loop with the same credentials and passes the 407 through.
			if (proxyAuthHeader.equals(previousProxyAuth)) {
				return null;
			}

			// header() replaces any earlier Proxy-Authorization value rather than adding a second
			// one.
			return response.request().newBuilder()
					.header(PROXY_AUTHORIZATION_HEADER, proxyAuthHeader)
					.build();
		});
	}

	/**
	 * Configures the builder's proxy authenticator to authenticate with the proxy credentials that the system
	 * properties hold for the scheme (HTTP/HTTPS) of the request the proxy rejected, see
	 * {@link #readFromSystemProperties(String)}. Without such credentials, or if they were already rejected, the
	 * rejection is passed on.
	 */
	public static void configureProxyAuthenticationByRequestScheme(OkHttpClient.Builder builder) {
		builder.proxyAuthenticator((route, response) -> {
			Optional<ProxyCredentials> credentials = readFromSystemProperties(response.request().url().scheme());
			if (credentials.isEmpty()) {
				return null;
			}
			String proxyAuthHeader = credentials.get().toBasicAuthHeader();
			if (proxyAuthHeader.equals(response.request().header(PROXY_AUTHORIZATION_HEADER))) {
				return null;
			}
			return response.request().newBuilder().header(PROXY_AUTHORIZATION_HEADER, proxyAuthHeader).build();
		});
	}

	/**
	 * Utility class should not be instantiated
	 */
	private ProxyAuthenticationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
