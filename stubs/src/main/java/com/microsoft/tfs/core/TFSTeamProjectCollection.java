// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.httpclient.Credentials;

import java.net.URI;

/**
 * A connection to one team project collection of a Team Foundation Server.
 */
public class TFSTeamProjectCollection extends TFSConnection {

	/**
	 * Creates a connection to the project collection at the given address, authenticating with the
	 * given credentials. Nothing is contacted yet.
	 */
	public TFSTeamProjectCollection(URI serverURI, Credentials credentials, DefaultConnectionAdvisor advisor) {
		super(serverURI, credentials, advisor);
	}

	/** Returns the version control client of this collection. */
	public VersionControlClient getVersionControlClient() {
		return (VersionControlClient) getClient(VersionControlClient.class);
	}

	/**
	 * Returns the configuration server this collection belongs to. Locating it asks the server, so
	 * this always fails, as the server cannot be reached.
	 */
	public TFSConnection getConfigurationServer() {
		throw createServerUnreachableException(getBaseURI());
	}

	@Override
	protected Object createClient(Class<?> clientType) {
		if (clientType == VersionControlClient.class) {
			return new VersionControlClient(this);
		}
		return super.createClient(clientType);
	}
}
