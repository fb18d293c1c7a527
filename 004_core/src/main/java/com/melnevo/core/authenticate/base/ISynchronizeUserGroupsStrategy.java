package com.melnevo.core.authenticate.base;

import com.melnevo.core.user.User;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronizes the user groups for a given user.
 */
public interface ISynchronizeUserGroupsStrategy {

	/**
	 * Loads the corresponding user's groups from the remote server.
	 *
	 * @return List which contains the group names (with authenticator prefix) that should contain the user.
	 */
	List<String> synchronizeUserGroups(User user) throws StorageException, AuthenticationToolException;
}
