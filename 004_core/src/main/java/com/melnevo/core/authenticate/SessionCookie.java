package com.melnevo.core.authenticate;

import jakarta.ws.rs.core.NewCookie;

import java.net.URI;
import java.time.Duration;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Constructs the cookie that ensures a user stays authenticated.
 */
/* package */ class SessionCookie {

    /**
     * The prefix of the name of the session cookie.
     */
    private static final String SESSION_COOKIE_NAME = "melnevo-session";

    /**
     * The name of the session cookie, made unique by adding the port and the
     * instance name to {@link #SESSION_COOKIE_NAME}, so that several instances
     * on the same host use different cookies.
     */
    private final String sessionCookieName;

    /**
     * For example, port 8080 and instance "My Server" give the name
     * "melnevo-session-8080-myserver".
     */
    public SessionCookie(int port, String instanceName) {
        String instanceNameSuffix = "";
        if (!StringUtils.isEmpty(instanceName)) {
            instanceNameSuffix = "-" + instanceName.toLowerCase().replaceAll("\\s", "");
        }
        this.sessionCookieName = SESSION_COOKIE_NAME + "-" + port + instanceNameSuffix;
    }

    /**
     * Returns the name of the session cookie. This differs between
     * instances to make consistent authentication in the web browser possible.
     */
    public String getSessionCookieName() {
        return sessionCookieName;
    }

    /**
     * Creates the session cookie with the given max age.
     */
    public NewCookie createSessionCookie(URI baseUri, String token, Duration maxAge) {
        // Durations above Integer.MAX_VALUE seconds overflow in this cast.
        return createSessionCookie(baseUri, token, (int) maxAge.toSeconds());
    }

    /**
     * Creates the authentication cookie including path.
     *
     * @param token        session to store in the cookie.
     * @param maxAgeInSecs if 0, the cookie is supposed to be removed. If
     *                     negative, the cookie is only valid as long as the
     *                     session (in the browser).
     */
    public NewCookie createSessionCookie(URI baseUri, String token, int maxAgeInSecs) {
        String path = StringUtils.ensureStartsWith(baseUri.getPath(), "/");
        // Setting the HTTPS-redirect-disable system property also turns off the Secure flag, even
        // for https base URIs.
        boolean secure = "https".equals(baseUri.getScheme())
                && !Boolean.getBoolean(SecurityUtils.DISABLE_HTTPS_REDIRECT_SYSTEM_PROPERTY);
        // SameSite=None requires Secure in browsers, so None is used only for secure cookies and
        // Lax otherwise.
        return new NewCookie.Builder(getSessionCookieName()).value(token).path(path).version(1)
                .maxAge(maxAgeInSecs).secure(secure)
                .httpOnly(false)
                .sameSite(secure ? NewCookie.SameSite.NONE : NewCookie.SameSite.LAX).build();
    }

    /**
     * Invalidates any existing session cookie. The session cookie (once set on the
     * client side) is identified by the session cookie name in
     * {@link #createSessionCookie}. We need an identical cookie header containing
     * an invalid value to overwrite (or delete) the cookie.
     */
    public NewCookie createSessionRemovalCookie(URI baseUri) {
        // The cookie must use the same name and path as the original so that the browser replaces
        // it; a max age of 0 then removes it.
        return createSessionCookie(baseUri, "invalid", 0);
    }

}
