/*
 * Supplies the shared user-group synchronization with the TFS groups a user belongs to, as a set
 * of group descriptor identifiers.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeUserGroupsStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

class TfsSynchronizeUserGroupsStrategy
		extends SynchronizeUserGroupsStrategyBase<TfsAuthorizationServerDescription> {

	private final ExternalCredentials credentials;

	public TfsSynchronizeUserGroupsStrategy(NamedServer<TfsAuthorizationServerDescription> serverDescription,
											ExternalCredentials credentials,
											UserGroupIndex groupIndex) {
		super(serverDescription, groupIndex);
		this.credentials = credentials;
	}

	@Override
	protected Set<String> getRemoteGroups(User user) throws StorageException, AuthenticationToolException {
		// The user is found by account name, then by mail address. If neither matches,
		// AuthenticationEntityNotFoundException is thrown. Only container identities among the
		// user's memberships are returned.
		return TfsAuthorizationUtils.getGroupsForUser(credentials, user);
	}

}
