// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;

/** A connection manager that pools connections for use by several threads. */
public class MultiThreadedHttpConnectionManager implements HttpConnectionManager {

	private final HttpConnectionManagerParams params = new HttpConnectionManagerParams();

	private boolean shutDown = false;

	/** {@inheritDoc} */
	@Override
	public HttpConnectionManagerParams getParams() {
		return params;
	}

	/** Closes the pooled connections; the manager hands out no connections afterwards. */
	public synchronized void shutdown() {
		shutDown = true;
	}
}
