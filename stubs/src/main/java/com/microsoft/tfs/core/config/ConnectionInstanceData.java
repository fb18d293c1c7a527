// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core.config;

import com.microsoft.tfs.core.httpclient.Credentials;

import java.net.URI;

/** The data that identifies one connection: the server address and the credentials. */
public class ConnectionInstanceData {

	private final URI serverURI;

	private final Credentials credentials;

	/** Creates the data for a connection to the given server with the given credentials. */
	public ConnectionInstanceData(URI serverURI, Credentials credentials) {
		this.serverURI = serverURI;
		this.credentials = credentials;
	}

	/** Returns the server address. */
	public URI getServerURI() {
		return serverURI;
	}

	/** Returns the credentials, or null if the connection has none. */
	public Credentials getCredentials() {
		return credentials;
	}
}
