// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient;

/** The host a client connects to and the proxy it connects through. */
public class HostConfiguration {

	/** Stands for every host, e.g. for connection limits that apply to all hosts. */
	public static final HostConfiguration ANY_HOST_CONFIGURATION = new HostConfiguration();

	private ProxyHost proxyHost;

	/** Sets the proxy to connect through. */
	public synchronized void setProxyHost(ProxyHost proxyHost) {
		this.proxyHost = proxyHost;
	}
}
