package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Strategy for synchronizing groups of a remote server.
 */
public interface ISynchronizeGroupsStrategy {

	/**
	 * Initiates an asynchronous synchronization of the single group <tt>groupName</tt>.
	 *
	 * @param groupName
	 * 		Uniquely identifies the representation of the group on the external authentication server. For TFS this is
	 * 		the group's global Identifier.
	 */
	void synchronizeSingleGroup(String groupName) throws StorageException, AuthenticationToolException;

	/**
	 * Synchronizes a single group synchronously.
	 *
	 * @param groupName
	 * 		Uniquely identifies the representation of the group on the external authentication server. For TFS this is
	 * 		the group's global Identifier.
	 */
	void synchronizeSingleGroupNow(String groupName) throws StorageException, AuthenticationToolException;

	/**
	 * Initiates an asynchronous synchronization of all linked authentication tool groups.
	 *
	 * @return List of names of all groups that will be synchronized from the remote server.
	 */
	List<String> synchronizeAllGroups() throws StorageException, AuthenticationToolException;

	/**
	 * Synchronizes all linked authentication tool groups synchronously.
	 *
	 * @return List of names of all groups that the remote server synchronized.
	 */
	List<String> synchronizeAllGroupsNow() throws StorageException, AuthenticationToolException;

}
