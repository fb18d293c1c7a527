package com.melnevo.core.rest.client.cookie;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class for parsing cookies into {@link Cookie}s.
 */
public final class CookieUtils {

	/**
	 * The descriptor parameter name for the cookies.
	 */
	public static final String DESCRIPTOR_PARAMETER_NAME = "Cookies";

	/**
	 * The cookie's descriptor parameter description.
	 */
	public static final String DESCRIPTOR_PARAMETER_DESCRIPTION = "Pattern: (<domain>:)?<name>=<value>";

	/**
	 * The parameter to which cookies (where applicable) should be passed (e.g. as part of an options map).
	 */
	public static final String COOKIES_PARAMETER = "cookies";

	/**
	 * A match must span the whole string. The lazy groups make the first colon end the domain and
	 * the first equals sign end the name: "a:b=c=d" gives domain "a", name "b", value "c=d".
	 */
	private static final Pattern COOKIE_PATTERN = Pattern.compile("((.*?):)?(.*?)=(.*?)");

	/**
	 * Parses optional list of cookies.
	 *
	 * @param uri
	 *            Endpoint for which cookies are being parsed.
	 * @param cookieStringList
	 *            Optional list of cookie strings. For example: {@code ".example.org:sso=secret-value"}, {@code sso=secret-value};
	 * @return Cookies in the list.
	 */
	public static List<Cookie> parseCookies(URI uri, List<String> cookieStringList) {
		CCSMAssert.isNotNull(uri, "URI is null");
		return CollectionUtils.map(cookieStringList, cookie -> parseCookie(uri, cookie));
	}

	/**
	 * Parses a single cookie.
	 *
	 * @param uri          Endpoint for which cookies are being parsed.
	 * @param cookieString The cookie string. For example: {@code ".example.org:sso=secret-value"} or {@code sso=secret-value};
	 * @return Cookie instance.
	 */
	public static Cookie parseCookie(URI uri, String cookieString) {
		Matcher matcher = COOKIE_PATTERN.matcher(cookieString);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Cookie string cannot be parsed: " + cookieString);
		}

		// Group 2 is null when no "domain:" prefix is present, in which case the URI host is used.
		String domain = determineDomain(matcher.group(2), uri);
		String name = matcher.group(3);
		String value = matcher.group(4);
		return new Cookie(name, value, domain);
	}

	private static String determineDomain(String matchedDomain, URI uri) {
		if (matchedDomain != null) {
			// A leading dot is dropped, so ".example.org" is stored as "example.org".
			return StringUtils.stripPrefix(matchedDomain, ".");
		} else if (uri.getHost() != null) {
			return uri.getHost();
		} else {
			// URIs without a host, such as relative ones, require the domain in the cookie string.
			throw new IllegalArgumentException(
					"The domain for the cookie cannot be retrieved from the URL. Therefore, the cookie domain must be specified.");
		}
	}

	private CookieUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
