package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeUserGroupsStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

import java.util.Set;

/**
 * Strategy for tool authentication providers of TFS servers for synchronizing
 * users with their groups.
 */
class TfsSynchronizeUserGroupsStrategy extends SynchronizeUserGroupsStrategyBase<TfsAuthorizationServerDescription> {

	private final ExternalAccount credentials;

	/**
	 * Initialises strategy with a TFS server description.
	 */
	public TfsSynchronizeUserGroupsStrategy(NamedServer<TfsAuthorizationServerDescription> server,
											ExternalAccount credentials, UserGroupIndex groupIndex) {
		super(server, groupIndex);
		this.credentials = credentials;
	}

	/**
	 * Retrieves remote group ids from a remote TFS server for a user.
	 */
	@Override
	protected Set<String> getRemoteGroupIds(User user) throws AuthenticationToolException {
		// The server name scopes the lookup. The base class receives remote ids, not names, so
		// these must match the ids stored on the imported groups.
		return TfsAuthorizationUtils.getGroupIdsForUser(credentials, user, getServer().name());
	}
}
