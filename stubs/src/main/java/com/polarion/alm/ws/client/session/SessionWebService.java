// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.session;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Port of the session service: logs in to and out of the server. */
public interface SessionWebService extends Remote {

	/**
	 * Logs in with the given user name and password; the session lasts over the later calls of all
	 * services.
	 */
	void logIn(String userName, String password) throws RemoteException;

	/** Ends the session. */
	void endSession() throws RemoteException;
}
