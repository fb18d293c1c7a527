// Stand-in for the Team Foundation Server SDK for Java (not served by any registry): connects to nothing.
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityPropertyScope;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.Credentials;

import java.net.ConnectException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * A connection to a Team Foundation Server. It holds the server address, the credentials and the
 * advisor, and hands out the clients of the server's services. Every call that would reach the
 * server fails with a {@link TECoreException}, as for a server that cannot be reached.
 */
public abstract class TFSConnection {

	private final URI baseURI;

	private final Credentials credentials;

	private final DefaultConnectionAdvisor advisor;

	/** The clients handed out so far, by client type; released on {@link #close()}. */
	private final Map<Class<?>, Object> clients = new HashMap<>();

	/** Creates a connection to the server at the given address. Nothing is contacted yet. */
	protected TFSConnection(URI baseURI, Credentials credentials, DefaultConnectionAdvisor advisor) {
		this.baseURI = baseURI;
		this.credentials = credentials;
		this.advisor = advisor;
	}

	/** Returns the address of the server. */
	public URI getBaseURI() {
		return baseURI;
	}

	/**
	 * Returns the client for the given service type (e.g. {@link IIdentityManagementService2}),
	 * creating it on first request.
	 */
	public synchronized Object getClient(Class<?> clientType) {
		return clients.computeIfAbsent(clientType, this::createClient);
	}

	/** Creates a new client of the given type for this connection. */
	protected Object createClient(Class<?> clientType) {
		if (clientType == IIdentityManagementService2.class) {
			return new IdentityManagementService();
		}
		throw new IllegalArgumentException("Unknown client type " + clientType.getName());
	}

	/**
	 * Authenticates against the server. Always fails, as the server cannot be reached.
	 */
	public void ensureAuthenticated() {
		throw createServerUnreachableException(baseURI);
	}

	/** Releases the clients of this connection. */
	public synchronized void close() {
		clients.clear();
	}

	/**
	 * Creates the exception for a call to the server at the given address, which cannot be
	 * reached.
	 */
	static TECoreException createServerUnreachableException(URI serverURI) {
		return new TECoreException("Unable to connect to the Team Foundation Server at " + serverURI,
				new ConnectException("Connection refused: the TFS SDK stand-in connects to no server"));
	}

	/** Identity management client whose every read would reach the server. */
	private class IdentityManagementService implements IIdentityManagementService2 {

		@Override
		public TeamFoundationIdentity readIdentity(IdentitySearchFactor searchFactor, String searchValue,
				MembershipQuery queryMembership, ReadIdentityOptions readOptions) {
			throw createServerUnreachableException(baseURI);
		}

		@Override
		public TeamFoundationIdentity[][] readIdentities(IdentitySearchFactor searchFactor, String[] searchValues,
				MembershipQuery queryMembership, ReadIdentityOptions readOptions) {
			throw createServerUnreachableException(baseURI);
		}

		@Override
		public TeamFoundationIdentity[] readIdentities(IdentityDescriptor[] descriptors,
				MembershipQuery queryMembership, ReadIdentityOptions readOptions, String[] propertyNameFilters,
				IdentityPropertyScope propertyScope) {
			throw createServerUnreachableException(baseURI);
		}
	}
}
