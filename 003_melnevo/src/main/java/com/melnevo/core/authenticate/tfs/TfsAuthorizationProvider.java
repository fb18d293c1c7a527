/*
 * Builds the strategy objects that import, synchronize and auto-complete users and groups against
 * an Azure DevOps server described by a TfsAuthorizationServerDescription. Each factory method
 * resolves the named server through the base class's getServer, and most also resolve the server's
 * external account through getCredentials. Global indexes and the message broker come from the
 * base class, which holds what the constructor passed in. The group synchronization strategy is
 * composed from a freshly built import groups strategy.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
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

import org.solmerio.engine.core.optional.OptionalWithException;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link IAuthenticationToolProvider} for Azure DevOps authentication
 */
public class TfsAuthorizationProvider extends AuthenticationToolProviderBase<TfsAuthorizationServerDescription> {

	/**
	 * Both collaborators go straight to the base class; this class keeps no state of its own.
	 */
	public TfsAuthorizationProvider(GlobalStorageSystem globalStorageSystem, IMessageBroker messageBroker) {
		super(globalStorageSystem, messageBroker);
	}

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	@Override
	public Class<TfsAuthorizationServerDescription> getServerDescriptionClass() {
		return TfsAuthorizationServerDescription.class;
	}

	@Override
	public IImportUsersStrategy createImportUsersStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		// User import needs only the server description and looks up no credentials, so a missing
		// account does not fail here.
		return new TfsImportUsersStrategy(getServer(serverName));
	}

	@Override
	public IImportGroupsStrategy createImportGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
		// The last argument adapts getToolProvider into a callback for the strategy, casting
		// whatever tool value it receives to EAuthenticationTool; a value of another type fails
		// with a ClassCastException when the callback runs.
		return new TfsImportGroupsStrategy(server, getCredentials(server), openGlobalIndex(UserGroupIndex.class),
				openGlobalIndex(UserIndex.class), getMessageBroker(),
				tool -> getToolProvider((EAuthenticationTool) tool));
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
		// createImportGroupsStrategy is called again here, so the server and account are resolved
		// twice, and a StorageException or AuthenticationToolException from that second lookup
		// also aborts this method.
		return new TfsSynchronizeGroupsAsyncStrategy(server, getCredentials(server),
				openGlobalIndex(UserIndex.class), openGlobalIndex(UserGroupIndex.class),
				openGlobalIndex(GlobalAnalysisProgressIndex.class), createImportGroupsStrategy(serverName),
				getMessageBroker());
	}

	@Override
	public ISynchronizeUserGroupsStrategy createSynchronizeUserGroupsStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
			ExternalAccount credentials = getCredentials(server);
		return new TfsSynchronizeUserGroupsStrategy(server, credentials, openGlobalIndex(UserGroupIndex.class));
	}

	@Override
	public IAutoCompletionStrategy createUserAutoCompletionStrategy(String user) {
		// No user auto-completion for this tool: the argument is ignored and an empty strategy is
		// returned.
		return IAutoCompletionStrategy.empty();
	}

	@Override
	public IAutoCompletionStrategy createGroupAutoCompletionStrategy(String serverName)
			throws StorageException, AuthenticationToolException {
		NamedServer<TfsAuthorizationServerDescription> server = getServer(serverName);
		return new TfsGroupAutoCompletionStrategy(server, getCredentials(server));
	}

	private ExternalAccount getCredentials(NamedServer<TfsAuthorizationServerDescription> server)
			throws StorageException, AuthenticationToolClientException {
		// A null accountName and a name missing from ExternalAccountIndex both end in
		// AuthenticationToolClientException; for example, a null name gives "Account 'null' is not
		// set up". The index is opened when the method reference is evaluated, before flatMap
		// runs, so it is opened even when the name is null.
		return OptionalWithException.ofNullable(server.serverDescription().accountName)
				.flatMap(openGlobalIndex(ExternalAccountIndex.class)::getExternalAccount)
				.orElseThrow(() -> new AuthenticationToolClientException(
						"Account '" + server.serverDescription().accountName + "' is not set up"));
	}
}
