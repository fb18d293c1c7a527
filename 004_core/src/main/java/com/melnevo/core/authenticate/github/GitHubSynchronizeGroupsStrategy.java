/*
 * Checks whether a group still has a matching team on the configured GitHub organization server.
 * All synchronization logic comes from the base class, and this subclass supplies only the
 * existence check.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeGroupsStrategyBase;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * The {@link GitHubSynchronizeGroupsStrategy} class implements the
 * synchronization of groups with GitHub teams, checking whether a group's
 * remote team still exists by querying GitHub.
 */
class GitHubSynchronizeGroupsStrategy
		extends SynchronizeGroupsStrategyBase<GitHubOrganizationDescription> {

	public GitHubSynchronizeGroupsStrategy(NamedServer<GitHubOrganizationDescription> server, UserIndex userIndex,
			UserGroupIndex groupIndex, IMessageBroker messageBroker, IImportGroupsStrategy importGroupsStrategy) {
		// Passes every collaborator to the base unchanged and keeps no state of its own.
		super(server, userIndex, groupIndex, messageBroker, importGroupsStrategy);
	}

	@Override
	protected boolean groupExists(UserGroup group) throws AuthenticationToolException {
		// Looks up the group's remote group name as a team on this strategy's server, and may
		// throw AuthenticationToolException.
		return GitHubUtils.teamExists(getServer(), group.getRemoteGroup());
	}

}
