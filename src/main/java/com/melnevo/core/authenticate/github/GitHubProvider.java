/*
 * Builds the GitHub strategies for importing and synchronizing users, teams as groups, and
 * user-group memberships of a named organization server, on top of AuthenticationToolProviderBase.
 * Each create method resolves the server description by name with getServer and opens the user or
 * group indexes it needs from the global storage system handed to the base constructor, so every
 * call constructs a new strategy object. The group synchronization strategy is composed with a
 * group import strategy from this same provider, while both auto-completion methods return empty
 * strategies.
 */
package com.melnevo.core.authenticate.github;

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
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of {@link IAuthenticationToolProvider} for GitHub organizations ({@link GitHubOrganizationDescription}):
 * imports and synchronizes the members of an organization as users and its teams as groups.
 */
public class GitHubProvider extends AuthenticationToolProviderBase<GitHubOrganizationDescription> {

	/** Constructor. */
	public GitHubProvider(GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		super(globalStorageSystem, messageBroker);
	}

	/**
	 * Arguments are evaluated left to right, so a failing getServer throws before any index is
	 * opened; users only need the user index and the message broker.
	 */
	@Override
	public IImportUsersStrategy createImportUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new GitHubImportUsersStrategy(getServer(serverName), openGlobalIndex(UserIndex.class),
				getMessageBroker());
	}

	/**
	 * The lambda lets the strategy look up providers of other authentication tools on demand
	 * instead of receiving them up front.
	 */
	@Override
	public IImportGroupsStrategy createImportGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new GitHubImportGroupsStrategy(getServer(serverName), openGlobalIndex(UserGroupIndex.class),
				openGlobalIndex(UserIndex.class), getMessageBroker(), tool -> getToolProvider(tool));
	}

	@Override
	public ISynchronizeUsersStrategy createSynchronizeUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new GitHubSynchronizeUsersStrategy(getServer(serverName), openGlobalIndex(UserIndex.class),
				getMessageBroker());
	}

	/**
	 * Builds its group import strategy through createImportGroupsStrategy with the same server
	 * name, so the server is resolved twice and a failure there aborts this call as well.
	 */
	@Override
	public ISynchronizeGroupsStrategy createSynchronizeGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new GitHubSynchronizeGroupsStrategy(getServer(serverName), openGlobalIndex(UserIndex.class),
				openGlobalIndex(UserGroupIndex.class), getMessageBroker(), createImportGroupsStrategy(serverName));
	}

	/**
	 * Memberships need only the group index, neither the user index nor the message broker.
	 */
	@Override
	public ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new GitHubSynchronizeUserGroupsStrategy(getServer(serverName), openGlobalIndex(UserGroupIndex.class));
	}

	/** GitHub offers no user search suitable for auto-completion, so no completions are offered. */
	@Override
	public IAutoCompletionStrategy createUserAutoCompletionStrategy(String serverName) {
		return IAutoCompletionStrategy.empty();
	}

	/** Teams are not auto-completed either. */
	@Override
	public IAutoCompletionStrategy createGroupAutoCompletionStrategy(String serverName) {
		return IAutoCompletionStrategy.empty();
	}

	/**
	 * Gives the base class the runtime class for its type parameter, which erased generics cannot
	 * supply.
	 */
	@Override
	protected Class<GitHubOrganizationDescription> getServerDescriptionClass() {
		return GitHubOrganizationDescription.class;
	}

	/**
	 * Same value GitHubOrganizationDescription reports as its tool.
	 */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}
}
