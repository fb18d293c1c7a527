/*
 * Supplies the Azure DevOps variants of the import, synchronization and auto-completion strategies
 * for authorization servers. Each factory method except the user auto-completion one looks up the
 * named server through the base class, and most also resolve the account credentials from the
 * external credentials index, failing with a client exception when that account is missing.
 * Strategies receive the global user and group indices opened from the shared storage system, and
 * the group import and group synchronization ones also get the message broker. The group
 * synchronization strategy wraps a fresh group import strategy, so both work against the same
 * server and credentials.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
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

public class TfsAuthorizationProvider extends AuthenticationToolProviderBase<TfsAuthorizationServerDescription> {

	public TfsAuthorizationProvider(GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		super(globalStorageSystem, messageBroker);
	}

	@Override
	public IImportUsersStrategy createImportUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		return new TfsImportUsersStrategy(getServer(serverName));
	}

	@Override
	public IImportGroupsStrategy createImportGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
		// The last argument maps a tool type back to its provider; the cast assumes callers pass
		// an EAuthenticationTool.
		return new TfsImportGroupsStrategy(server, getCredentials(server),
				openGlobalIndex(UserGroupIndex.class), openGlobalIndex(UserIndex.class), getMessageBroker(),
				toolType -> getToolProvider((EAuthenticationTool) toolType));
	}

	@Override
	public ISynchronizeUsersStrategy createSynchronizeUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// Only the server and the user index are needed here; user synchronization does not get
		// the account credentials.
		return new TfsSynchronizeUsersStrategy(getServer(serverName), openGlobalIndex(UserIndex.class));
	}

	@Override
	public ISynchronizeGroupsStrategy createSynchronizeGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {

		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);

		// The inner import strategy comes from createImportGroupsStrategy, which looks up the
		// server and credentials a second time and can throw the same missing-account exception.
		return new TfsSynchronizeGroupsAsyncStrategy(
				server,
				getCredentials(server),
				openGlobalIndex(UserIndex.class),
				openGlobalIndex(UserGroupIndex.class),
				openGlobalIndex(GlobalAnalysisProgressIndex.class),
				createImportGroupsStrategy(serverName),
				getMessageBroker());
	}

	@Override
	public ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
		ExternalCredentials credentials = getCredentials(server);
		return new TfsSynchronizeUserGroupsStrategy(server, credentials, openGlobalIndex(UserGroupIndex.class));
	}

	@Override
	public IAutoCompletionStrategy createUserAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// User auto-completion is not offered for this tool, so an empty strategy is returned
		// without looking up the server.
		return IAutoCompletionStrategy.empty();
	}

	@Override
	public IAutoCompletionStrategy createGroupAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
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
	 * Resolves the credentials named in the server description; a null lookup becomes a client
	 * exception naming the account, so callers never receive null.
	 */
	private ExternalCredentials getCredentials(NamedServer<TfsAuthorizationServerDescription> server) throws
			StorageException, AuthenticationToolClientException {
		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials credentials = server.serverDescription().getAccountCredentials(externalCredentialsIndex);
		if (credentials == null) {
			throw new AuthenticationToolClientException(
					"Account '" + server.serverDescription().accountCredentialsName + "' is not set up");
		}
		return credentials;
	}
}
