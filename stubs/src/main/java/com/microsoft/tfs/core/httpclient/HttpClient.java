// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient;

/** An HTTP client that takes its connections from a connection manager. */
public class HttpClient {

	private final HttpConnectionManager connectionManager;

	/** Creates a client that uses the given connection manager. */
	public HttpClient(HttpConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}
