/*
 * Supplies the Crowd side of user-group synchronization. For a given user it returns the names of
 * the groups Crowd reports for that user, including nested groups, so that
 * SynchronizeUserGroupsStrategyBase can compare them with the stored groups.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeUserGroupsStrategyBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

class CrowdSynchronizeUserGroupsStrategy extends SynchronizeUserGroupsStrategyBase<CrowdServerDescription> {

	public CrowdSynchronizeUserGroupsStrategy(NamedServer<CrowdServerDescription> server, UserGroupIndex groupIndex) {
		super(server, groupIndex);
	}

	@Override
	protected Set<String> getRemoteGroups(User user) throws StorageException, AuthenticationToolException {
		CrowdServerDescription serverDescription = getServer().serverDescription();
		// Queries by the stored description rather than the named server. The set comes straight
		// from CrowdUtils.getNestedGroupsOfUser.
		return CrowdUtils.getNestedGroupsOfUser(serverDescription, user);
	}

}
