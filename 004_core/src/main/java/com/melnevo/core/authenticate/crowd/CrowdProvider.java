/*
 * Factory for every Crowd-specific strategy: user import, group import, user, group and user-group
 * synchronization, and user and group auto-completion. Each create method resolves the named
 * server through the base class's getServer. It opens the global indexes that strategy needs and
 * passes the shared message broker along. Both sync triggers construct this provider, and
 * getServerDescriptionClass and getAuthenticationTool tie it to CrowdServerDescription and the
 * CROWD tool.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.IAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.IImportUsersStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUserGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUsersStrategy;
import com.melnevo.core.runtime.impl.progress.GlobalAnalysisProgressIndex;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of {@link IAuthenticationToolProvider} for Crowd.
 */
public class CrowdProvider extends AuthenticationToolProviderBase<CrowdServerDescription> {

	/**
	 * Both arguments go to the base class. They back openGlobalIndex and getMessageBroker in the
	 * create methods.
	 */
	public CrowdProvider(GlobalStorageSystem globalStorageSystem,
						 IMessageBroker messageBroker) {
		super(globalStorageSystem, messageBroker);
	}

	@Override
	public IImportUsersStrategy createImportUsersStrategy(String serverName) throws StorageException,
			AuthenticationToolException {
		// Opens a fresh user index for each strategy created. No index is cached here.
		return new CrowdImportUsersStrategy(getServer(serverName), openGlobalIndex(UserIndex.class),
				getMessageBroker());
	}

	@Override
	public IImportGroupsStrategy createImportGroupsStrategy(String serverName) throws StorageException,
			AuthenticationToolException {
		// The lambda lets the group import reach the provider of any authentication tool through
		// getToolProvider. It is evaluated only when the strategy calls it.
		return new CrowdImportGroupsStrategy(getServer(serverName), openGlobalIndex(UserGroupIndex.class),
				openGlobalIndex(UserIndex.class), getMessageBroker(),
				tool -> getToolProvider(tool));
	}

	@Override
	public ISynchronizeUsersStrategy createSynchronizeUsersStrategy(String serverName) throws StorageException,
			AuthenticationToolException {
		return new CrowdSynchronizeUsersStrategy(getServer(serverName),
				openGlobalIndex(UserIndex.class), getMessageBroker());
	}

	@Override
	public ISynchronizeGroupsStrategy createSynchronizeGroupsStrategy(String serverName) throws StorageException,
			AuthenticationToolException {
		// The group sync needs its own group-import strategy. It gets one by calling
		// createImportGroupsStrategy, so the named server is resolved a second time, and the user
		// index is opened twice for one call.
		return new CrowdSynchronizeGroupsAsyncStrategy(getServer(serverName),
				openGlobalIndex(UserIndex.class),
				openGlobalIndex(UserGroupIndex.class),
				openGlobalIndex(GlobalAnalysisProgressIndex.class),
				createImportGroupsStrategy(serverName),
				getMessageBroker());
	}

	@Override
	public ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Only the group index is needed, because the remote groups come from the server
		// description and the user object.
		return new CrowdSynchronizeUserGroupsStrategy(getServer(serverName),
				openGlobalIndex(UserGroupIndex.class));
	}

	@Override
	public IAutoCompletionStrategy createUserAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Needs only the server, because the completions come straight from Crowd.
		return new CrowdUserAutoCompletionStrategy(getServer(serverName));
	}

	@Override
	public IAutoCompletionStrategy createGroupAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new CrowdGroupAutoCompletionStrategy(getServer(serverName));
	}

	@Override
	public Class<CrowdServerDescription> getServerDescriptionClass() {
		return CrowdServerDescription.class;
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

}
