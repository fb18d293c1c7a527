package org.solmerio.lib.commons.net;

import com.google.common.net.UrlEscapers;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Parsing, encoding and decoding of URLs and URIs.
 */
public class UrlUtils {

	/**
	 * Characters that are not allowed anywhere in a URI but commonly occur in user-entered URLs (e.g. spaces in
	 * paths), each followed by its percent-encoded form.
	 */
	private static final String[][] UNPARSEABLE_CHARACTER_ESCAPES = { { " ", "%20" }, { "\"", "%22" }, { "<", "%3C" },
			{ ">", "%3E" }, { "\\", "%5C" }, { "^", "%5E" }, { "`", "%60" }, { "{", "%7B" }, { "|", "%7C" },
			{ "}", "%7D" } };

	private UrlUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the given string as a URI.
	 *
	 * @throws URISyntaxException
	 * 		if the string is no valid URI
	 */
	public static URI parseUri(String uri) throws URISyntaxException {
		return new URI(uri);
	}

	/**
	 * Percent-encodes the characters of the given URL that are never allowed in a URI (such as spaces), so that
	 * {@link #parseUri(String)} accepts it. Already encoded sequences and reserved characters are kept.
	 */
	public static String ensureParseable(String url) {
		String result = url;
		for (String[] escape : UNPARSEABLE_CHARACTER_ESCAPES) {
			result = result.replace(escape[0], escape[1]);
		}
		return result;
	}

	/** Encodes the given string for use as a URL path segment, e.g. spaces become "%20". */
	public static String encodePathSegment(String segment) {
		return UrlEscapers.urlPathSegmentEscaper().escape(segment);
	}

	/** Encodes the given string (UTF-8) for use as a URL query parameter name or value, e.g. spaces become "+". */
	public static String encodeQueryParameter(String parameter) {
		return URLEncoder.encode(parameter, StandardCharsets.UTF_8);
	}

	/** Decodes the given URL-encoded (UTF-8) string, e.g. "a+b%21" becomes "a b!". */
	public static String decodeFromUtf8(String encoded) {
		return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
	}
}
