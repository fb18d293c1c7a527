// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.httpclient.auth;

/** The hosts, ports and realms a set of credentials applies to. */
public class AuthScope {

	/** Every host, port and realm. */
	public static final AuthScope ANY = new AuthScope();

	private AuthScope() {
		// only ANY
	}
}
