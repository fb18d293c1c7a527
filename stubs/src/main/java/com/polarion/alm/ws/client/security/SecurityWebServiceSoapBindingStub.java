// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.security;

import java.net.ConnectException;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * SOAP binding of the {@link SecurityWebService} port at an endpoint address. Every call would reach the
 * server, so each fails with a {@link RemoteException} caused by a {@link ConnectException}, as
 * for a server that cannot be reached.
 */
public class SecurityWebServiceSoapBindingStub implements SecurityWebService {

	private final URL endpointAddress;

	/** Creates the binding to the port at the given endpoint address. */
	public SecurityWebServiceSoapBindingStub(URL endpointAddress) {
		this.endpointAddress = endpointAddress;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasPermission(String userId, String permission, String projectId) throws RemoteException {
		throw createServerUnreachableFault();
	}

	private RemoteException createServerUnreachableFault() {
		return new RemoteException("Unable to connect to " + endpointAddress,
				new ConnectException("Connection refused: the Polarion client stand-in connects to no server"));
	}
}
