// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;

/** Hands out (pooled) HTTP connections to clients. */
public interface HttpConnectionManager {

	/** Returns the parameters (limits, timeouts) of the connections, which may be changed. */
	HttpConnectionManagerParams getParams();
}
