package com.melnevo.core.authenticate;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.NewCookie;

import java.net.URI;
import java.time.Duration;
import java.util.Optional;

/**
 * Utility class to handle cookie management for Single Sign-On (SSO) requests.
 * This class provides methods to create, retrieve, and manage SSO-related
 * cookies securely.
 *
 * Usage: - Call {@code createNewSSOCookie} to generate a new SSO request
 * cookie. - Call {@code getSSOCookieValue} to retrieve the value of the SSO
 * cookie from the request context. - Call {@code getOrCreateSsoSessionId} to
 * return the existing SSO session id from the cookie or a newly generated one.
 */
public class SSORequestCookieHandler {

	public static final String SSO_COOKIE_NAME = "melnevo-sso";

	/**
	 * Ten minutes, sent to the browser as a max age of 600 seconds.
	 */
	private static final Duration COOKIE_MAX_AGE = Duration.ofMinutes(10);

	/**
	 * Creates a new SSO cookie with the specified base URI and session ID. The
	 * cookie is configured with security options such as HTTP-only, secure (for
	 * HTTPS), and appropriate SameSite policy based on the URI scheme.
	 *
	 * @param baseUri   the base URI of the application
	 * @param sessionId the session ID to be set as the cookie value
	 * @return the newly created SSO cookie
	 */
	public static NewCookie createNewSSOCookie(URI baseUri, String sessionId) {
		// Setting the system property turns off the Secure flag even when the base URI uses https.
		boolean isSecure = "https".equals(baseUri.getScheme())
				&& !Boolean.getBoolean("com.melnevo.ssl.disable-redirect");
		// Browsers reject SameSite=None unless the cookie is also Secure, so non-secure cookies
		// use Lax instead.
		NewCookie.SameSite sameSitePolicy = isSecure ?
				NewCookie.SameSite.NONE :
				NewCookie.SameSite.LAX;

		return new NewCookie.Builder(SSO_COOKIE_NAME)
				.value(sessionId)
				.path("/")
				.version(Cookie.DEFAULT_VERSION)
				.httpOnly(true)
				.maxAge(Math.toIntExact(COOKIE_MAX_AGE.toSeconds()))
				.secure(isSecure)
				.sameSite(sameSitePolicy)
				.build();
	}

	/**
	 * Retrieves the value of the SSO cookie from the request context.
	 *
	 * @param requestContext the request context
	 * @return an {@code Optional} containing the value of the SSO cookie, or an
	 * empty {@code Optional} if the cookie is not present
	 */
	public static Optional<String> getSSOCookieValue(ContainerRequestContext requestContext) {
		Cookie ssoCookie = requestContext.getCookies().get(SSO_COOKIE_NAME);
		if (ssoCookie != null) {
			return Optional.ofNullable(ssoCookie.getValue());
		}
		return Optional.empty();
	}


	/**
	 * Retrieves the value of the SSO cookie from the given request context.
	 * If the cookie is present and has a valid token format, its value is
	 * returned; otherwise, a newly generated ID is returned.
	 *
	 * @param requestContext the request context
	 * @return the value of the SSO cookie, or a newly generated ID
	 */
	public static String getOrCreateSsoSessionId(ContainerRequestContext requestContext) {
		// A cookie value outside the 20 to 100 length bounds is replaced by a new 43-character ID
		// instead of causing an error.
		return getSSOCookieValue(requestContext)
				.filter(OAuthStateUtils::hasValidTokenFormat)
				.orElseGet(OAuthStateUtils::generateOAuthRequestId);
	}
}
