/*
 * Gets a user's remote group names from GitHub for the base user-group synchronization, which
 * holds the server and group index.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeUserGroupsStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * The {@link GitHubSynchronizeUserGroupsStrategy} retrieves the user's groups
 * from the GitHub API.
 */
class GitHubSynchronizeUserGroupsStrategy
		extends SynchronizeUserGroupsStrategyBase<GitHubOrganizationDescription> {

	public GitHubSynchronizeUserGroupsStrategy(NamedServer<GitHubOrganizationDescription> server,
			UserGroupIndex groupIndex) {
		super(server, groupIndex);
	}

	@Override
	protected Set<String> getRemoteGroups(User user) throws StorageException, AuthenticationToolException {
		// The set comes from GitHubUtils.getGroupsOfUser for this strategy's server and the given
		// user.
		return GitHubUtils.getGroupsOfUser(getServer(), user);
	}

}
