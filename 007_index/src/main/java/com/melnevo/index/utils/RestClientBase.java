package com.melnevo.index.utils;

import org.solmerio.lib.commons.string.StringUtils;

/** Base class for REST clients. */
public abstract class RestClientBase {

	/** The base URL, always ending with a slash (e.g. <tt>http://server.example/melnevo/</tt>). */
	protected final String url;

	/** The username. */
	protected final String username;

	/** The password. */
	protected final String password;

	/** Constructor. */
	public RestClientBase(String url, String username, String password) {
		// A trailing slash is always ensured, so subclasses can append relative paths directly.
		this.url = StringUtils.ensureEndsWith(url, "/");
		this.username = username;
		this.password = password;
	}

}
