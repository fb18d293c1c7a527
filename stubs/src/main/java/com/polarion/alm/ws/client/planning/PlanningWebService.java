// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.planning;

import com.polarion.alm.ws.client.types.planning.Plan;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Port of the planning service: plans. */
public interface PlanningWebService extends Remote {

	/**
	 * Returns the plans the given query finds, sorted by the given field, at most limit of them (-1 for
	 * all), with only the given fields filled.
	 */
	Plan[] searchPlansWithFields(String query, String sort, int limit, String[] fields) throws RemoteException;
}
