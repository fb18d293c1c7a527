/*
 * Builds the GitHub application strategies for importing and synchronizing users and groups, each
 * bound to one configured application chosen by name. Every strategy factory except the two
 * auto-completion ones first resolves the application through getApplication. It then opens the
 * global indexes that strategy needs from the storage system and passes them in along with the
 * shared message broker. No index or application description is cached, so each call reads them
 * again. getServerList derives the selectable application names from the keys of the same server
 * option that getApplication reads.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.IAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.IImportUsersStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUserGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUsersStrategy;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * GitHub Application authentication tool provider. Creates the strategies for a configured GitHub application.
 */
public class GitHubApplicationProvider implements IAuthenticationToolProvider {

	/**
	 * Source of every index the strategies receive; indexes are opened again on each factory call
	 * rather than held in fields.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	private final IMessageBroker messageBroker;

	public GitHubApplicationProvider(GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		this.globalStorageSystem = globalStorageSystem;
		this.messageBroker = messageBroker;
	}

	private <T extends IGlobalIndex> T openGlobalIndex(Class<T> globalIndex) throws StorageException {
		return globalStorageSystem.openGlobalIndex(globalIndex);
	}

	/**
	 * Looks the name up under the "auth.github.application" server option and pairs the name with
	 * its description, so callers get both together. An unknown name throws a client exception
	 * before any strategy is built or any further index is opened.
	 */
	private NamedApplication getApplication(String applicationName)
			throws StorageException, AuthenticationToolException {
		ServerOptionIndex serverIndex = openGlobalIndex(ServerOptionIndex.class);

		GitHubApplicationDescription description = ServerOptionRegistry.getInstance()
				.getOption("server", "auth.github.application", applicationName,
						GitHubApplicationDescription.class, serverIndex);

		if (description == null) {
			throw new AuthenticationToolClientException("GitHub Application does not exist: " + applicationName);
		}

		return new NamedApplication(applicationName, description);
	}

	@Override
	public IImportUsersStrategy createImportUsersStrategy(String applicationName)
			throws StorageException, AuthenticationToolException {
		// The constructors take the same indexes in different orders: this one takes UserIndex
		// before UserGroupIndex, while the group import and both synchronize strategies take them
		// the other way round, so check each signature when changing arguments.
		return new GitHubApplicationImportUsersStrategy(getApplication(applicationName),
				openGlobalIndex(UserIndex.class), openGlobalIndex(UserGroupIndex.class), messageBroker,
				openGlobalIndex(AccessTokenIndex.class));
	}

	@Override
	public IImportGroupsStrategy createImportGroupsStrategy(String applicationName)
			throws StorageException, AuthenticationToolException {
		return new GitHubApplicationImportGroupsStrategy(getApplication(applicationName),
				openGlobalIndex(UserGroupIndex.class), openGlobalIndex(UserIndex.class), messageBroker,
				openGlobalIndex(AccessTokenIndex.class), openGlobalIndex(PermissionIndex.class));
	}

	@Override
	public ISynchronizeUsersStrategy createSynchronizeUsersStrategy(String applicationName)
			throws StorageException, AuthenticationToolException {
		return new GitHubApplicationSynchronizeUsersStrategy(getApplication(applicationName),
				openGlobalIndex(UserGroupIndex.class), openGlobalIndex(UserIndex.class),
				openGlobalIndex(AccessTokenIndex.class), messageBroker);
	}

	@Override
	public ISynchronizeGroupsStrategy createSynchronizeGroupsStrategy(String applicationName)
			throws StorageException, AuthenticationToolException {
		// The group sync delegates each group's refresh to an import-groups strategy built here
		// for the same name. That nested call resolves the application and opens its indexes a
		// second time.
		return new GitHubApplicationSynchronizeGroupsStrategy(getApplication(applicationName),
				openGlobalIndex(UserIndex.class), openGlobalIndex(UserGroupIndex.class),
				createImportGroupsStrategy(applicationName), openGlobalIndex(AccessTokenIndex.class));
	}

	@Override
	public ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String applicationName)
			throws StorageException, AuthenticationToolException {
		return new GitHubApplicationSynchronizeUserGroupsStrategy(getApplication(applicationName),
				openGlobalIndex(UserGroupIndex.class), openGlobalIndex(AccessTokenIndex.class));
	}

	@Override
	public IAutoCompletionStrategy createUserAutoCompletionStrategy(String applicationName)
			throws StorageException, AuthenticationToolException {
		// Always returns the empty strategy without calling getApplication, so an unknown
		// application name does not throw here.
		return IAutoCompletionStrategy.empty();
	}

	@Override
	public IAutoCompletionStrategy createGroupAutoCompletionStrategy(String applicationName)
			throws StorageException, AuthenticationToolException {
		return IAutoCompletionStrategy.empty();
	}

	@Override
	public List<String> getServerList() throws StorageException {
		ServerOptionIndex serverIndex = openGlobalIndex(ServerOptionIndex.class);
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();

		String optionId = "auth.github.application";
		List<String> applicationNames = new ArrayList<>();

		// Keys without a slash are skipped. The name is everything after the first slash, so a key
		// "x/app-one" yields "app-one" and "x/a/b" yields "a/b".
		for (String key : registry.getServerOptions(optionId, serverIndex).keySet()) {
			if (key.contains("/")) {
				String name = key.substring(key.indexOf("/") + 1);
				applicationNames.add(name);
			}
		}

		return applicationNames;
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.GITHUB;
	}
}
