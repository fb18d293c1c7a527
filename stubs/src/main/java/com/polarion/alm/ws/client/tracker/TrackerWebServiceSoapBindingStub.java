// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.tracker;

import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.Folder;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;

import java.net.ConnectException;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * SOAP binding of the {@link TrackerWebService} port at an endpoint address. Every call would reach the
 * server, so each fails with a {@link RemoteException} caused by a {@link ConnectException}, as
 * for a server that cannot be reached.
 */
public class TrackerWebServiceSoapBindingStub implements TrackerWebService {

	private final URL endpointAddress;

	/** Creates the binding to the port at the given endpoint address. */
	public TrackerWebServiceSoapBindingStub(URL endpointAddress) {
		this.endpointAddress = endpointAddress;
	}

	/** {@inheritDoc} */
	@Override
	public Folder[] getFolders(String projectId) throws RemoteException {
		throw createServerUnreachableFault();
	}

	/** {@inheritDoc} */
	@Override
	public Folder[] getChildFolders(String projectId, String parentFolderName) throws RemoteException {
		throw createServerUnreachableFault();
	}

	/** {@inheritDoc} */
	@Override
	public Module[] getModulesWithFields(String projectId, String location, String[] fields) throws RemoteException {
		throw createServerUnreachableFault();
	}

	/** {@inheritDoc} */
	@Override
	public Module getModuleByUriWithFields(String moduleUri, String[] fields) throws RemoteException {
		throw createServerUnreachableFault();
	}

	/** {@inheritDoc} */
	@Override
	public Change[] generateHistory(String workItemUri, String[] ignoredFields, String[] fieldOrder)
			throws RemoteException {
		throw createServerUnreachableFault();
	}

	/** {@inheritDoc} */
	@Override
	public WorkItem getWorkItemByUriInRevisionWithFields(String workItemUri, String revision, String[] fields)
			throws RemoteException {
		throw createServerUnreachableFault();
	}

	/** {@inheritDoc} */
	@Override
	public WorkItem[] queryWorkItemsBySQL(String sqlQuery, String[] fields) throws RemoteException {
		throw createServerUnreachableFault();
	}

	/** {@inheritDoc} */
	@Override
	public EnumOption[] getAllEnumOptionsForId(String projectId, String enumId) throws RemoteException {
		throw createServerUnreachableFault();
	}

	/** {@inheritDoc} */
	@Override
	public CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String workItemTypeId)
			throws RemoteException {
		throw createServerUnreachableFault();
	}

	private RemoteException createServerUnreachableFault() {
		return new RemoteException("Unable to connect to " + endpointAddress,
				new ConnectException("Connection refused: the Polarion client stand-in connects to no server"));
	}
}
