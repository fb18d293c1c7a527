// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient.params;

import java.util.HashMap;
import java.util.Map;

/** Parameters of an HTTP client, by name. */
public class HttpClientParams {

	/** Name of the parameter holding the User-Agent header value. */
	public static final String USER_AGENT = "http.useragent";

	private final Map<String, Object> parameters = new HashMap<>();

	/** Sets the parameter of the given name. */
	public synchronized void setParameter(String name, Object value) {
		parameters.put(name, value);
	}
}
