// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient;

/** An HTTP proxy: host name and port. */
public class ProxyHost {

	/** The port of a proxy given without one. */
	private static final int DEFAULT_PORT = 80;

	private final String hostName;

	private final int port;

	/** Creates a proxy on the given host and the HTTP default port 80. */
	public ProxyHost(String hostName) {
		this(hostName, DEFAULT_PORT);
	}

	/** Creates a proxy on the given host and port. */
	public ProxyHost(String hostName, int port) {
		this.hostName = hostName;
		this.port = port;
	}

	/** Returns "hostName:port". */
	@Override
	public String toString() {
		return hostName + ":" + port;
	}
}
