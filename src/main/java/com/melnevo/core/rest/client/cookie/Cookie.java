package com.melnevo.core.rest.client.cookie;

/**
 * A cookie that is sent with every request to its domain. The cookie applies to all paths of the domain.
 */
public class Cookie {

	/** The path of all cookies, which makes them apply to every path of their domain. */
	private static final String ROOT_PATH = "/";

	private final String name;

	private final String value;

	private final String domain;

	/** Constructor. */
	public Cookie(String name, String value, String domain) {
		this.name = name;
		this.value = value;
		this.domain = domain;
	}

	/** Returns the name of the cookie. */
	public String getName() {
		return name;
	}

	/** Returns the value of the cookie. */
	public String getValue() {
		return value;
	}

	/** Returns the domain the cookie is sent to. */
	public String getDomain() {
		return domain;
	}

	/** Returns the path the cookie is sent to. */
	public String getPath() {
		return ROOT_PATH;
	}
}
