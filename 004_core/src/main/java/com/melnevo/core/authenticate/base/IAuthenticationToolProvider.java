package com.melnevo.core.authenticate.base;

import com.melnevo.core.authenticate.EAuthenticationTool;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provider to get the authentication tool for a server. A server can be selected by name.
 */
public interface IAuthenticationToolProvider {

	/** Creates the strategy for users import. */
	IImportUsersStrategy createImportUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy for groups import. */
	IImportGroupsStrategy createImportGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy for users synchronization. */
	ISynchronizeUsersStrategy createSynchronizeUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy for groups synchronization. */
	ISynchronizeGroupsStrategy createSynchronizeGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException;

	/**
	 * Creates the strategy for user groups synchronization.
	 */
	ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy for searching users. */
	IAutoCompletionStrategy createUserAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException;

	/** Creates the strategy for searching groups. */
	IAutoCompletionStrategy createGroupAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException;

	/**
	 * Get the list of all servers of this authentication tool.
	 *
	 * @return The list of server names.
	 */
	List<String> getServerList() throws StorageException;

	/** Get the authentication tool served by this provider. */
	EAuthenticationTool getAuthenticationTool();
}
