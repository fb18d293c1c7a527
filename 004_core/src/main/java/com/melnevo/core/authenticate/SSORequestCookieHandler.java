package com.melnevo.core.authenticate;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Handles basic cookie management for SSO sessions. */
public class SSORequestCookieHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String SSO_COOKIE_NAME = "melnevo-sso";
	private static final Duration COOKIE_MAX_AGE = Duration.ofMinutes(10);

	/**
	 * Creates a new SSO cookie holding the given session ID.
	 * The cookie's secure flag is set if the server is using HTTPS, unless disabled via the
	 * {@code com.melnevo.ssl.disable-redirect} system property.
	 * SameSite is set to NONE for secure cookies and LAX otherwise.
	 *
	 * @param baseUri   The base URI of the request, used to determine HTTPS vs HTTP
	 * @param sessionId The session ID to be stored in the cookie
	 * @return A NewCookie configured for SSO with appropriate security attributes
	 */
	public static NewCookie createNewSSOCookie(URI baseUri, String sessionId) {
		// The system property turns off the secure flag even on HTTPS.
		boolean secure = "https".equals(baseUri.getScheme()) && !Boolean.getBoolean("com.melnevo.ssl.disable-redirect");
		// Browsers reject SameSite=None unless Secure is set, so plain HTTP falls back to Lax.
		NewCookie.SameSite sameSite = secure ? NewCookie.SameSite.NONE : NewCookie.SameSite.LAX;

		LOGGER.debug("Creating SSO cookie: baseUri scheme={}, secure={}, sameSite={}, sessionId={}...",
			baseUri.getScheme(), secure, sameSite, sessionId.substring(0, 8));

		return new NewCookie.Builder(SSO_COOKIE_NAME)
			.value(sessionId)
			.path("/")
			.version(1)
			.httpOnly(true)
			.maxAge(Math.toIntExact(COOKIE_MAX_AGE.toSeconds()))
			.secure(secure)
			.sameSite(sameSite)
			.build();
	}

	/**
	 * Gets the SSO cookie value from the request if present.
	 *
	 * @param requestContext The incoming request context
	 * @return The SSO cookie value if present, empty otherwise
	 */
	public static Optional<String> getSSOCookieValue(ContainerRequestContext requestContext) {
		Cookie ssoCookie = requestContext.getCookies().get(SSO_COOKIE_NAME);
		if (ssoCookie == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(ssoCookie.getValue());
	}
}
