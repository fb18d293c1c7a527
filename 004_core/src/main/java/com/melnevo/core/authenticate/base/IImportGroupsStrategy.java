package com.melnevo.core.authenticate.base;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Strategy for importing groups for a remote server.
 */
public interface IImportGroupsStrategy {

	/**
	 * Imports a single group for a server and creates a matching Melnevo group.
	 * <p>
	 * Imports the group members only on demand (i.e. when the first user is imported which is specified as member of the group).
	 * </p>
	 *
	 * @param groupName
	 * 		Uniquely identifies the group on the external authentication server. For TFS this is the group's global Identifier.
	 * @return List of authenticatorNames of all members of the group that have been imported and are now part of the created Melnevo group.
	 */
	List<String> importGroup(String groupName) throws StorageException, AuthenticationToolException;

}
