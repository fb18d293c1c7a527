// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.tracker;

import com.polarion.alm.ws.client.types.tracker.Change;
import com.polarion.alm.ws.client.types.tracker.CustomFieldType;
import com.polarion.alm.ws.client.types.tracker.EnumOption;
import com.polarion.alm.ws.client.types.tracker.Folder;
import com.polarion.alm.ws.client.types.tracker.Module;
import com.polarion.alm.ws.client.types.tracker.WorkItem;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** Port of the tracker service: work items, documents and their spaces. */
public interface TrackerWebService extends Remote {

	/** Returns the spaces of the given project. */
	Folder[] getFolders(String projectId) throws RemoteException;

	/** Returns the direct sub-spaces of the given space. */
	Folder[] getChildFolders(String projectId, String parentFolderName) throws RemoteException;

	/** Returns the documents in the given space, with only the given fields filled. */
	Module[] getModulesWithFields(String projectId, String location, String[] fields) throws RemoteException;

	/** Returns the document with the given URI, with only the given fields filled. */
	Module getModuleByUriWithFields(String moduleUri, String[] fields) throws RemoteException;

	/**
	 * Returns the changes of the given work item, oldest first, leaving out the changes of the ignored
	 * fields.
	 */
	Change[] generateHistory(String workItemUri, String[] ignoredFields, String[] fieldOrder) throws RemoteException;

	/** Returns the given work item as it was in the given revision, with only the given fields filled. */
	WorkItem getWorkItemByUriInRevisionWithFields(String workItemUri, String revision, String[] fields)
			throws RemoteException;

	/** Returns the work items the given SQL query selects, with only the given fields filled. */
	WorkItem[] queryWorkItemsBySQL(String sqlQuery, String[] fields) throws RemoteException;

	/** Returns all options of the given enumeration (e.g. "workitem-type") of the project. */
	EnumOption[] getAllEnumOptionsForId(String projectId, String enumId) throws RemoteException;

	/** Returns the custom fields defined for work items of the given type. */
	CustomFieldType[] getDefinedCustomFieldTypes(String projectId, String workItemTypeId) throws RemoteException;
}
