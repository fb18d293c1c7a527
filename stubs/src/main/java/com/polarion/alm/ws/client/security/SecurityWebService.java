// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.security;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Port of the security service: permissions of users. */
public interface SecurityWebService extends Remote {

	/** Returns whether the given user has the given permission in the given project. */
	boolean hasPermission(String userId, String permission, String projectId) throws RemoteException;
}
