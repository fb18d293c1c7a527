/*
 * Connects the shared group import to a TFS server. Groups are looked up by display name and
 * turned into UserGroup records that carry the server name. A group's members are resolved to user
 * IDs, all for this one server. Each lookup opens its own TFS connection through
 * TfsAuthorizationUtils with the stored credentials.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ImportGroupsStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.FunctionWithException;

class TfsImportGroupsStrategy extends ImportGroupsStrategyBase<TfsAuthorizationServerDescription> {

	/**
	 * Credentials for the TFS server, passed to every TfsAuthorizationUtils call.
	 */
	private final ExternalCredentials externalCredentials;

	public TfsImportGroupsStrategy(NamedServer<TfsAuthorizationServerDescription> server,
								   ExternalCredentials externalCredentials,
								   UserGroupIndex groupIndex,
								   UserIndex userIndex,
								   IMessageBroker messageBroker,
								   FunctionWithException<EAuthenticationTool, IAuthenticationToolProvider, StorageException> toolProviderFactory) {
		super(server, groupIndex, userIndex, messageBroker, toolProviderFactory);
		this.externalCredentials = externalCredentials;
	}

	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolException {
		// An empty lookup result becomes AuthenticationEntityNotFoundException, so an unknown
		// group name gives an exception rather than null.
		return TfsAuthorizationUtils.findGroupByName(externalCredentials, getServer().name(), groupName)
				.orElseThrow(() -> new AuthenticationEntityNotFoundException(
						"TFS Group '" + groupName + "' does not exist."));
	}

	@Override
	protected ListMap<NamedServer<TfsAuthorizationServerDescription>, String> getUsersInGroup(UserGroup group)
			throws AuthenticationToolException {
		// All members are attributed to this strategy's own server. When the server's
		// userLoginName is set, it names the identity property whose value becomes each user ID.
		// Otherwise DN for Windows identities, then Mail, then the unique name is used. Nested
		// groups among the members are skipped.
		return ListMap.of(getServer(), TfsAuthorizationUtils
				.getUsersForGroup(externalCredentials, group, getServer().serverDescription().userLoginName));
	}
}
