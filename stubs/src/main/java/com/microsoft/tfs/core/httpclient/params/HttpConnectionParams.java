// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient.params;

/** Parameters of HTTP connections. */
public class HttpConnectionParams {

	private int connectionTimeout = 0;

	/** Returns the timeout for establishing a connection in milliseconds; 0 means none. */
	public synchronized int getConnectionTimeout() {
		return connectionTimeout;
	}

	/** Sets the timeout for establishing a connection in milliseconds; 0 means none. */
	public synchronized void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
}
