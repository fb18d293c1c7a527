/*
 * Creates the LDAP implementation of each authentication strategy for a named server. Each factory
 * method resolves the server by name through the base class and opens the global indexes that
 * strategy needs, so every call builds a new strategy with freshly opened indexes. User-group
 * synchronization has no LDAP version and throws for any server name.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.IAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.IImportUsersStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUserGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUsersStrategy;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.runtime.impl.progress.GlobalAnalysisProgressIndex;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class LDAPProvider extends AuthenticationToolProviderBase<LDAPServerDescription> {

	public LDAPProvider(GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		super(globalStorageSystem, messageBroker);
	}

	@Override
	public IImportUsersStrategy createImportUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Java evaluates arguments left to right, so a failing server lookup propagates before any
		// index is opened.
		return new LDAPImportUsersStrategy(getServer(serverName), openGlobalIndex(ServerOptionIndex.class),
				openGlobalIndex(UserIndex.class), getMessageBroker());
	}

	@Override
	public IImportGroupsStrategy createImportGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// this::getToolProvider is passed as a function from tool to provider, not as a resolved
		// provider, so the group import can reach providers of other tools when it needs them.
		return new LDAPImportGroupsStrategy(getServer(serverName), openGlobalIndex(UserGroupIndex.class),
				openGlobalIndex(UserIndex.class), openGlobalIndex(ServerOptionIndex.class), getMessageBroker(),
				this::getToolProvider);
	}

	@Override
	public ISynchronizeUsersStrategy createSynchronizeUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new LDAPSynchronizeUsersStrategy(getServer(serverName), openGlobalIndex(UserIndex.class),
				openGlobalIndex(ServerOptionIndex.class), getMessageBroker());
	}

	@Override
	public ISynchronizeGroupsStrategy createSynchronizeGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// The embedded group import strategy comes from createImportGroupsStrategy, so the named
		// server is resolved twice, once here and once inside that call.
		return new LDAPSynchronizeGroupsAsyncStrategy(getServer(serverName), openGlobalIndex(UserIndex.class),
				openGlobalIndex(UserGroupIndex.class), openGlobalIndex(GlobalAnalysisProgressIndex.class),
				openGlobalIndex(PermissionIndex.class), openGlobalIndex(ServerOptionIndex.class),
				createImportGroupsStrategy(serverName), getMessageBroker());
	}

	@Override
	public ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Callers get AuthenticationToolException whatever the server name, so they must handle
		// this operation being unavailable for LDAP.
		throw new AuthenticationToolException("Not implemented");
	}

	@Override
	public IAutoCompletionStrategy createUserAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Both auto completion strategies need only the resolved server, no indexes.
		return new LDAPUserAutoCompletionStrategy(getServer(serverName));
	}

	@Override
	public IAutoCompletionStrategy createGroupAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new LDAPGroupAutoCompletionStrategy(getServer(serverName));
	}

	@Override
	public Class<LDAPServerDescription> getServerDescriptionClass() {
		// Together with getAuthenticationTool, this identifies the provider as LDAP and tells the
		// base which description class its servers use.
		return LDAPServerDescription.class;
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.LDAP;
	}

}
