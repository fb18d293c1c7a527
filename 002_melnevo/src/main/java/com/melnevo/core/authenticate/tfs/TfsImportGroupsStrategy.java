package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccount;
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

/**
 * Strategy for tool authentication providers of TFS servers for importing
 * groups and their users.
 */
class TfsImportGroupsStrategy extends ImportGroupsStrategyBase<TfsAuthorizationServerDescription> {

	private final ExternalAccount externalAccount;

	/**
	 * Initialises strategy with a TFS tool authentication provider.
	 */
	public TfsImportGroupsStrategy(NamedServer<TfsAuthorizationServerDescription> server,
								   ExternalAccount externalAccount, UserGroupIndex groupIndex, UserIndex userIndex,
								   IMessageBroker messageBroker,
								   FunctionWithException<EAuthenticationTool, IAuthenticationToolProvider, StorageException> toolProviderFactory) {
		super(server, groupIndex, userIndex, messageBroker, toolProviderFactory);
		this.externalAccount = externalAccount;
	}

	/**
	 * Retrieves group by name from remote TFS server.
	 */
	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolException {
		// When a name matches several groups, the first one found is imported; an absent group
		// raises a not-found exception rather than returning null.
		return TfsAuthorizationUtils.findGroupByName(externalAccount, getServer().name(), groupName)
				.orElseThrow(() -> new AuthenticationEntityNotFoundException(
						"TFS Group '" + groupName + "' does not exist."));
	}

	/**
	 * Retrieves the users of the given group and returns a list map from server
	 * to list of the user names.
	 */
	@Override
	protected ListMap<NamedServer<TfsAuthorizationServerDescription>, String> getUsersInGroup(UserGroup group)
			throws AuthenticationToolException {
		// All members are assigned to this one server, since TFS group members are not split
		// across user servers. The login property configured on the description decides which user
		// ids are returned, and users lacking it are left out.
		return ListMap.of(getServer(),
				TfsAuthorizationUtils.getUsersForGroup(externalAccount, group,
						getServer().serverDescription().userLoginName));
	}
}
