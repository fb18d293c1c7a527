package com.melnevo.commons.service.client;

import java.net.URI;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.commons.version.Version;

/**
 * Builds the URIs of the REST services of a Melnevo server for a client: a global service {@code <path>} of the
 * server at {@code <url>} answers at {@code <url>/api/<path>}, and the public API also at
 * {@code <url>/api/v<major>.<minor>.<patch>/<path>} for the version a client was written against.
 */
public final class ServiceClientUris {

	/** Prefix of the paths of the REST API. */
	private static final String API_PREFIX = "api/";

	/** Returns the URI of the global (not project specific) service at the given path of the server. */
	public static URI getGlobal(String servicePath, ServerDetails serverDetails) {
		return URI.create(getBaseUrl(serverDetails) + API_PREFIX + StringUtils.stripPrefix(servicePath, "/"));
	}

	/**
	 * Returns the URI of the global (not project specific) service at the given path of the server, in the version of
	 * the public API that a client of the given Melnevo version expects.
	 */
	public static URI getGlobal(String servicePath, ServerDetails serverDetails, Version apiVersion) {
		return URI.create(getBaseUrl(serverDetails) + API_PREFIX + "v" + apiVersion.getMajor() + "."
				+ apiVersion.getMinor() + "." + apiVersion.getPatch() + "/" + StringUtils.stripPrefix(servicePath, "/"));
	}

	/** Returns the URL of the server, ending in a slash. */
	private static String getBaseUrl(ServerDetails serverDetails) {
		String url = serverDetails.getUrl();
		if (url.endsWith("/")) {
			return url;
		}
		return url + "/";
	}

	private ServiceClientUris() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
