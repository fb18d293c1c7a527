/*
 * Imports Crowd groups into the group index for one named Crowd server. The indexes, message
 * broker and tool-provider factory go straight to ImportGroupsStrategyBase, which drives the
 * import. This class only supplies the two Crowd lookups: finding a group by name and listing the
 * group's members.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ImportGroupsStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.FunctionWithException;

class CrowdImportGroupsStrategy extends ImportGroupsStrategyBase<CrowdServerDescription> {

	public CrowdImportGroupsStrategy(NamedServer<CrowdServerDescription> server, UserGroupIndex groupIndex,
									 UserIndex userIndex, IMessageBroker messageBroker,
									 FunctionWithException<EAuthenticationTool, IAuthenticationToolProvider, StorageException> toolProviderFactory) {
		super(server, groupIndex, userIndex, messageBroker, toolProviderFactory);
	}

	@Override
	protected UserGroup findGroup(String groupName) throws AuthenticationToolException {
		// Asks the server held by the base class for the group with the given name, through
		// CrowdUtils.
		return CrowdUtils.findGroup(groupName, getServer());
	}

	@Override
	protected ListMap<NamedServer<CrowdServerDescription>, String> getUsersInGroup(UserGroup group)
			throws AuthenticationToolException {
		// The map is keyed by server, but only the current Crowd server is ever added. So the
		// result has a single key, whose list holds every member name reported for the group,
		// including nested members.
		ListMap<NamedServer<CrowdServerDescription>, String> users = new ListMap<>();
		List<String> crowdUsers = CrowdUtils.getNestedUsersInGroup(getServer().serverDescription(), group);
		users.addAll(getServer(), crowdUsers);
		return users;
	}

}
