// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient.params;

import com.microsoft.tfs.core.httpclient.HostConfiguration;

import java.util.HashMap;
import java.util.Map;

/** Parameters of a connection manager: the connection limits besides the connection parameters. */
public class HttpConnectionManagerParams extends HttpConnectionParams {

	private int maxTotalConnections;

	private final Map<HostConfiguration, Integer> maxConnectionsPerHost = new HashMap<>();

	/** Sets the maximum number of connections over all hosts. */
	public synchronized void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
	}

	/**
	 * Sets the maximum number of connections to the given host;
	 * {@link HostConfiguration#ANY_HOST_CONFIGURATION} sets it for every host.
	 */
	public synchronized void setMaxConnectionsPerHost(HostConfiguration hostConfiguration, int maxConnections) {
		maxConnectionsPerHost.put(hostConfiguration, maxConnections);
	}
}
