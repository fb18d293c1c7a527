// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.auth.AuthScope;

import java.util.HashMap;
import java.util.Map;

/** The state of a client: cookies and credentials. */
public class HttpState {

	private final Map<AuthScope, Credentials> proxyCredentials = new HashMap<>();

	/** Sets the credentials to authenticate at proxies of the given scope with. */
	public synchronized void setProxyCredentials(AuthScope authScope, Credentials credentials) {
		proxyCredentials.put(authScope, credentials);
	}
}
