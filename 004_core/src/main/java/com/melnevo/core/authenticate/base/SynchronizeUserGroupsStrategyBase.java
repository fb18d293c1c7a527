/*
 * Reconciles one user's local group memberships with the group names the server reports for that
 * user. Only local groups originating from this strategy's tool and server are considered. Each is
 * matched by its remote group name, falling back to its local name, against the set from
 * getRemoteGroups. Differences are collected during the scan and applied afterwards. The returned
 * list holds the remote names of every matching group, whether or not its membership changed.
 */
package com.melnevo.core.authenticate.base;

import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for strategies synchronizing groups for a single user.
 */
public abstract class SynchronizeUserGroupsStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends AuthenticationToolStrategyBase<ServerDescription> implements ISynchronizeUserGroupsStrategy {

	private final UserGroupIndex groupIndex;

	protected SynchronizeUserGroupsStrategyBase(NamedServer<ServerDescription> server, UserGroupIndex groupIndex) {
		super(server);
		this.groupIndex = groupIndex;
	}

	@Override
	public List<String> synchronizeUserGroups(User user) throws StorageException, AuthenticationToolException {
		Set<String> remoteGroups = getRemoteGroups(user);
		List<UserGroup> existingGroups = groupIndex.getAllUserGroups().getSecondList().stream()
				.filter(userGroup -> userGroup.originatesFrom(getServer().serverDescription().getAuthenticationTool(),
						getServer().name()))
				.toList();
		List<String> groupsToAdd = new ArrayList<>();
		List<String> groupsToRemove = new ArrayList<>();
		List<String> result = new ArrayList<>();
		for (UserGroup group : existingGroups) {
			String username = user.getUsername();
			// A local group 'devs' with remote name 'dev-team' is matched on 'dev-team'; one
			// without a remote name is matched on 'devs'.
			String remoteGroup = Optional.ofNullable(group.getRemoteGroup()).orElseGet(group::getName);
			if (group.containsUser(username) && !remoteGroups.contains(remoteGroup)) {
				// User assigned to group locally, but not remotely
				groupsToRemove.add(group.getName());
			} else if (!group.containsUser(username) && remoteGroups.contains(remoteGroup)) {
				// User not assigned to group locally, but remotely
				groupsToAdd.add(group.getName());
			}
			// Remote groups without a local counterpart from this server are ignored and never
			// created here.
			if (remoteGroups.contains(remoteGroup)) {
				result.add(remoteGroup);
			}
		}
		// Additions are applied before removals, and both lists hold local group names, not remote
		// names.
		UserGroupUtils.addUserToGroups(user, groupsToAdd, groupIndex);
		UserGroupUtils.removeUserFromGroups(user, groupsToRemove, groupIndex);

		return result;
	}

	/**
	 * Names as the server knows them, compared with each group's remote name or, failing that, its
	 * local name.
	 */
	abstract protected Set<String> getRemoteGroups(User user) throws StorageException, AuthenticationToolException;

}
