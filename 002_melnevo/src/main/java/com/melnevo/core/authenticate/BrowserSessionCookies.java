package com.melnevo.core.authenticate;

import jakarta.ws.rs.core.NewCookie;

import java.net.URI;
import java.time.Duration;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;

/** Helper class regarding handling of browser session cookies. */
// Melnevo instances deployed on the same host must have separate sessions. So, when Melnevo is started on another
// than the default port, the session cookies must be unique as well.
class BrowserSessionCookies {

	/** Name of the session cookie. */
	private static final String SESSION_COOKIE_NAME = "melnevo-session";

	/** Name of the csrf cookie. */
	private static final String CSRF_COOKIE_NAME = "melnevo-csrf";

	/**
	 * Removes whitespace of any kind, so "My Instance" becomes "myinstance" in cookie names.
	 */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");

	private final String sessionCookieName;

	private final String csrfCookieName;

	/**
	 * Port and instance name both go into the cookie names so instances sharing one host keep
	 * separate sessions, e.g. port 8080 with "Dev A" gives "melnevo-session-8080-deva".
	 */
	public BrowserSessionCookies(int port, String instanceName) {
		String instanceNameSuffix = "";
		if (!StringUtils.isEmpty(instanceName)) {
			instanceNameSuffix = "-" + WHITESPACE_PATTERN.matcher(instanceName.toLowerCase()).replaceAll("");
		}
		String cookieNameSuffix = "-" + port + instanceNameSuffix;
		this.sessionCookieName = SESSION_COOKIE_NAME + cookieNameSuffix;
		this.csrfCookieName = CSRF_COOKIE_NAME + cookieNameSuffix;
	}

	/** Returns name of session cookie. */
	public String getSessionCookieName() {
		return sessionCookieName;
	}

	/** Returns name of csrf cookie. */
	public String getCsrfCookieName() {
		return csrfCookieName;
	}

	/** Creates a session cookie with the given base URI and token. */
	public NewCookie createSessionCookie(URI baseUri, String sessionToken, Duration maxAge) {
		// The cast truncates above Integer.MAX_VALUE seconds, which can give a wrong or negative
		// max age for very long durations.
		return createSessionCookie(baseUri, sessionToken, (int) maxAge.toSeconds());
	}

	/** Creates a session cookie with the given base URI and token. */
	public NewCookie createSessionCookie(URI baseUri, String sessionToken, int validitySeconds) {
		return buildCookie(sessionCookieName, baseUri, sessionToken, validitySeconds, true);
	}

	/**
	 * Creates a CSRF cookie with the given base URI and token. The HttpOnly flag is not set so that JavaScript can read
	 * the token from the cookie and send it along with requests.
	 */
	public NewCookie createCsrfCookie(URI baseUri, String csrfToken, Duration validity) {
		return createCsrfCookie(baseUri, csrfToken, (int) validity.toSeconds());
	}

	/**
	 * Creates a CSRF cookie with the given base URI and token. The HttpOnly flag is not set so that JavaScript can read
	 * the token from the cookie and send it along with requests.
	 */
	private NewCookie createCsrfCookie(URI baseUri, String csrfToken, int maxAgeSeconds) {
		return buildCookie(csrfCookieName, baseUri, csrfToken, maxAgeSeconds, false);
	}

	/**
	 * Creates a session cookie that can be sent in a response to remove the session cookie already present with the
	 * browser.
	 */
	public NewCookie createSessionRemovalCookie(URI baseUri) {
		// A max age of 0 tells the browser to delete the cookie at once; the value is only a
		// placeholder.
		return createSessionCookie(baseUri, "invalid", 0);
	}

	/**
	 * Creates a CSRF cookie that can be sent in a response to remove the CSRF cookie already present with the browser.
	 */
	public NewCookie createCsrfRemovalCookie(URI baseUri) {
		return createCsrfCookie(baseUri, "invalid", 0);
	}

	/**
	 * Builds a cookie object according to the given parameters. If the base URI uses HTTPS and the SSL redirect is not
	 * disabled, the cookie is marked Secure and SameSite=None, so it is also available in cross-site context (e.g. when
	 * embedded in an iframe). Otherwise, SameSite=None is not possible because it requires the Secure flag, so the
	 * cookie is restricted to same-site context (SameSite=Lax).
	 *
	 * @param name       The name of the cookie.
	 * @param baseUri    The base URI of the cookie
	 * @param value      The value of the cookie
	 * @param lifetime   The lifetime of the cookie in seconds
	 * @param restricted If true, the cookie is marked HttpOnly, so it cannot be read by JavaScript.
	 */
	private static NewCookie buildCookie(String name, URI baseUri, String value, int lifetime, boolean restricted) {
		// An empty base path becomes "/", so the cookie applies to the whole site.
		String path = StringUtils.ensureStartsWith(baseUri.getPath(), "/");

		boolean secureConnection = "https".equals(baseUri.getScheme());
		// Reads a JVM system property, not an environment variable; when it is set, cookies are
		// not Secure even over HTTPS.
		boolean sslRedirectDisabled = Boolean.getBoolean("com.melnevo.ssl.disable-redirect");
		boolean secure = secureConnection && !sslRedirectDisabled;

		return new NewCookie.Builder(name).value(value).path(path).version(1).maxAge(lifetime)
				.secure(secure)
				.httpOnly(restricted)
				.sameSite(secure ? NewCookie.SameSite.NONE : NewCookie.SameSite.LAX).build();
	}
}
