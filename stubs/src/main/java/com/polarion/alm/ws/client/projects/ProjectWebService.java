// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.projects;

import com.polarion.alm.ws.client.types.projects.Project;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Port of the project service. */
public interface ProjectWebService extends Remote {

	/**
	 * Returns the project with the given ID; it is marked unresolvable if there is none the user may read.
	 */
	Project getProject(String projectId) throws RemoteException;
}
