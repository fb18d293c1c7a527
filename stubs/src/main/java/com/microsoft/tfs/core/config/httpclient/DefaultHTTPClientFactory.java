// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.config.httpclient;

import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.httpclient.HostConfiguration;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.HttpConnectionManager;
import com.microsoft.tfs.core.httpclient.HttpState;
import com.microsoft.tfs.core.httpclient.MultiThreadedHttpConnectionManager;
import com.microsoft.tfs.core.httpclient.ProxyHost;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;

/**
 * Creates the HTTP clients of a connection in steps that subclasses override one by one: the
 * connection manager, the client, its parameters and its proxy.
 */
public class DefaultHTTPClientFactory implements HTTPClientFactory {

	/** The user agent the clients send unless configured otherwise. */
	private static final String DEFAULT_USER_AGENT = "Team Foundation SDK for Java";

	private final ConnectionInstanceData connectionInstanceData;

	/** Creates the factory for the given connection. */
	public DefaultHTTPClientFactory(ConnectionInstanceData connectionInstanceData) {
		this.connectionInstanceData = connectionInstanceData;
	}

	/** Creates the connection manager (pool) for the clients of the given connection. */
	public HttpConnectionManager createConnectionManager(ConnectionInstanceData instanceData) {
		return new MultiThreadedHttpConnectionManager();
	}

	/** Creates a client that takes its connections from the given manager. */
	public HttpClient createHTTPClient(HttpConnectionManager connectionManager, ConnectionInstanceData instanceData) {
		return new HttpClient(connectionManager);
	}

	/** Sets the client parameters; by default the user agent. */
	public void configureClientParams(HttpClient httpClient, HttpClientParams params,
			ConnectionInstanceData instanceData) {
		params.setParameter(HttpClientParams.USER_AGENT, DEFAULT_USER_AGENT);
	}

	/** Sets the proxy the client uses; by default the first HTTP proxy of the JVM's proxy selector. */
	public void configureClientProxy(HttpClient httpClient, HostConfiguration hostConfiguration, HttpState httpState,
			ConnectionInstanceData instanceData) {
		for (Proxy proxy : ProxySelector.getDefault().select(instanceData.getServerURI())) {
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress address) {
				hostConfiguration.setProxyHost(new ProxyHost(address.getHostString(), address.getPort()));
				return;
			}
		}
	}
}
