/*
 * Builds the TFS-specific strategy objects for one configured server. Each factory method first
 * resolves the server by name through the base class. Methods that talk to the remote server also
 * resolve the server's external account credentials. They then hand the strategy the global user,
 * group or progress indexes it works on. The group synchronization strategy wraps a freshly built
 * import-groups strategy for the same server, so both use the same server and credentials.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.IAutoCompletionStrategy;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.IImportUsersStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUserGroupsStrategy;
import com.melnevo.core.authenticate.base.ISynchronizeUsersStrategy;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.runtime.impl.progress.GlobalAnalysisProgressIndex;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Main entrypoint for TFS authentication synchronization pipeline steps.
 */
public class TfsAuthorizationProvider extends AuthenticationToolProviderBase<TfsAuthorizationServerDescription> {

	/**
	 * The storage system and broker go to the base class; this class later gets the broker back
	 * through getMessageBroker.
	 */
	public TfsAuthorizationProvider(GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		super(globalStorageSystem, messageBroker);
	}

	@Override
	public IImportUsersStrategy createImportUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Only the server is passed and getCredentials is not called, so creating this strategy
		// does not fail when the configured account is missing.
		return new TfsImportUsersStrategy(getServer(serverName));
	}

	@Override
	public IImportGroupsStrategy createImportGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
		// The method reference lets the import strategy obtain the provider for another
		// EAuthenticationTool, and it may throw StorageException.
		return new TfsImportGroupsStrategy(server, getCredentials(server), openGlobalIndex(UserGroupIndex.class),
				openGlobalIndex(UserIndex.class), getMessageBroker(), this::getToolProvider);
	}

	@Override
	public ISynchronizeUsersStrategy createSynchronizeUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new TfsSynchronizeUsersStrategy(getServer(serverName), openGlobalIndex(UserIndex.class));
	}

	@Override
	public ISynchronizeGroupsStrategy createSynchronizeGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
		// Calling createImportGroupsStrategy runs getServer and getCredentials a second time, and
		// any exception they throw propagates out of this method.
		return new TfsSynchronizeGroupsAsyncStrategy(server, getCredentials(server), openGlobalIndex(UserIndex.class),
				openGlobalIndex(UserGroupIndex.class), openGlobalIndex(GlobalAnalysisProgressIndex.class),
				createImportGroupsStrategy(serverName), getMessageBroker());
	}

	@Override
	public ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
		ExternalAccount credentials = getCredentials(server);
		return new TfsSynchronizeUserGroupsStrategy(server, credentials, openGlobalIndex(UserGroupIndex.class));
	}

	@Override
	public IAutoCompletionStrategy createUserAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// User names are not completed from TFS, so no server lookup or credentials are needed
		// here.
		return IAutoCompletionStrategy.empty();
	}

	@Override
	public IAutoCompletionStrategy createGroupAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
		// Group completion queries the remote server, so it needs credentials, unlike user
		// completion.
		return new TfsGroupAutoCompletionStrategy(server, getCredentials(server));
	}

	@Override
	public Class<TfsAuthorizationServerDescription> getServerDescriptionClass() {
		return TfsAuthorizationServerDescription.class;
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	/**
	 * Every factory that needs a connection goes through here, so a missing account stops the
	 * factory with a client error instead of passing null into a strategy. For example,
	 * accountName "build" with no matching external account gives "Account 'build' is not set up".
	 */
	private ExternalAccount getCredentials(
			NamedServer<TfsAuthorizationServerDescription> server) throws StorageException, AuthenticationToolClientException {
		ExternalAccountIndex externalAccountIndex = openGlobalIndex(ExternalAccountIndex.class);
		ExternalAccount credentials = server.serverDescription().getAccountCredentials(externalAccountIndex);
		if (credentials == null) {
			throw new AuthenticationToolClientException(
					"Account '" + server.serverDescription().accountName + "' is not set up");
		}
		return credentials;
	}
}
