package com.melnevo.commons.service.client;

import java.time.Duration;

/**
 * Contains data required to connect to a server: the URL as well as credentials.
 */
public class ServerDetails {
	/** Default timeout to connect to the server in seconds. */
	private static final int DEFAULT_TIMEOUT_SECONDS = 10;

	/** The URL of the server. */
	private final String url;

	/** The username to login. */
	private final String username;

	/** The password to login. */
	private final String password;

	/** Timeout to connect to the server given in seconds. */
	private final int timeoutSeconds;

	/**
	 * Constructor.
	 *
	 * @param url      The URL of the server.
	 * @param username The username for login.
	 * @param password The password for login.
	 */
	public ServerDetails(String url, String username, String password) {
		// Delegates with DEFAULT_TIMEOUT_SECONDS, so details built without a timeout get 10
		// seconds.
		this(url, username, password, DEFAULT_TIMEOUT_SECONDS);
	}

	/**
	 * Constructor.
	 *
	 * @param url            The URL of the server.
	 * @param username       The username for login.
	 * @param password       The password for login.
	 * @param timeoutSeconds Timeout to connect to the server given in seconds.
	 */
	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		this.url = url;
		this.username = username;
		this.password = password;
		// The timeout is stored as given; zero or negative values are not rejected here.
		this.timeoutSeconds = timeoutSeconds;
	}

	/** Returns the URL of the server. */
	public String getUrl() {
		return url;
	}

	/** Returns the username to login into the server. */
	public String getUsername() {
		return username;
	}

	/** Returns the password to login into the server. */
	public String getPassword() {
		return password;
	}

	@Override
	public int hashCode() {
		// Hashes only the URL, matching equals, so two instances with different credentials or
		// timeouts land in the same bucket. A null URL throws here.
		return url.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerDetails)) {
			return false;
		}
		// Equality ignores username, password and timeout. In a set or map, details for the same
		// URL with other credentials replace or match each other.
		return url.equals(((ServerDetails) obj).url);
	}

	@Override
	public String toString() {
		// Omits the password so the value can be logged; a null username prints as "null@...".
		return username + "@" + url;
	}

	/**
	 * Returns the timeout (in seconds) used for communication with the server.
	 */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/**
	 * Returns a new {@link ServerDetails} instance with this instance's data and the
	 * given timeout.
	 */
	public ServerDetails withTimeOut(int timeOutSeconds) {
		return new ServerDetails(url, username, password, timeOutSeconds);
	}

	/**
	 * Returns a new {@link ServerDetails} instance with this instance's data and the
	 * given timeout.
	 */
	public ServerDetails withTimeOut(Duration timeOut) {
		// Fractional seconds are truncated, so 1.9 s becomes 1. Durations beyond int range throw
		// ArithmeticException instead of wrapping.
		return new ServerDetails(url, username, password, Math.toIntExact(timeOut.getSeconds()));
	}
}
