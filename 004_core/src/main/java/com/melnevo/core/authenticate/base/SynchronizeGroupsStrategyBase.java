package com.melnevo.core.authenticate.base;

import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for strategies to synchronize groups.
 *
 * Please reuse/extend as much as possible.
 */
public abstract class SynchronizeGroupsStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends AuthenticationToolStrategyBase<ServerDescription> implements ISynchronizeGroupsStrategy {

	/**
	 * Used only for warnings about single groups, so one failing group does not stop the rest.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Used to indicate that all groups should be synchronized. */
	public static final String ALL_GROUPS = "#ALL_GROUPS#";

	private final IImportGroupsStrategy importGroupsStrategy;

	protected final UserIndex userIndex;

	protected final UserGroupIndex groupIndex;

	protected final IMessageBroker messageBroker;

	protected SynchronizeGroupsStrategyBase(NamedServer<ServerDescription> server, UserIndex userIndex,
			UserGroupIndex groupIndex, IMessageBroker messageBroker, IImportGroupsStrategy importGroupsStrategy) {
		super(server);
		this.userIndex = userIndex;
		this.groupIndex = groupIndex;
		this.messageBroker = messageBroker;
		this.importGroupsStrategy = importGroupsStrategy;
	}

	@Override
	public void synchronizeSingleGroup(String groupName) throws AuthenticationToolException, StorageException {
		// Subclasses may override this to run later; the Now methods are final and always run in
		// place.
		synchronizeSingleGroupNow(groupName);
	}

	@Override
	public final void synchronizeSingleGroupNow(String groupName) throws StorageException, AuthenticationToolException {
		UserGroup group = groupIndex.getUserGroup(groupName);
		if (group == null) {
			throw new AuthenticationEntityNotFoundException("Group " + groupName + " not found!");
		}
		synchronizeGroup(group);
	}

	@Override
	public List<String> synchronizeAllGroups() throws StorageException, AuthenticationToolException {
		return synchronizeAllGroupsNow();
	}

	@Override
	public final List<String> synchronizeAllGroupsNow() throws StorageException {
		// New groups are fetched before the known ones and appended; a group in both lists is
		// synchronized twice.
		Set<UserGroup> newGroups = retrieveNewGroups();
		List<UserGroup> groups = getGroupsForServer();
		groups.addAll(newGroups);
		List<String> synchronizedGroups = new ArrayList<>();
		for (UserGroup group : groups) {
			try {
				synchronizeGroup(group);
				synchronizedGroups.add(group.getName());
				if (newGroups.contains(group)) {
					// Permissions are copied only after a synchronization succeeds, so a failed
					// new group gets none.
					copyPermissionsOfNewGroup(group);
				}
			} catch (AuthenticationToolException e) {
				// Only AuthenticationToolException is caught; a StorageException stops the whole
				// run.
				LOGGER.warn("Synchronizing group '" + group.getName() + "' failed: " + e.getMessage(), e);
			}
		}
		return synchronizedGroups;
	}

	/**
	 * Asks the remote server for all groups that are new to the synchronization black board and were not subject to
	 * previous synchronizations.
	 *
	 * @return an empty set per default. Whenever groups are displayed from the management backend, this should be
	 *         implemented.
	 */
	protected Set<UserGroup> retrieveNewGroups() throws StorageException {
		return Collections.emptySet();
	}

	/**
	 * Override in implementations to copy the permissions of a group to another.
	 */
	protected void copyPermissionsOfNewGroup(UserGroup newGroup) throws StorageException {
	}

	private List<UserGroup> getGroupsForServer() throws StorageException {
		// Only groups tied to this tool and this server name are synchronized.
		return CollectionUtils.filter(groupIndex.getAllUserGroups().extractSecondList(),
				group -> group.originatesFrom(getServer().serverDescription().getAuthenticationTool(),
						getServer().name()));
	}

	protected abstract boolean groupExists(UserGroup group) throws StorageException, AuthenticationToolException;

	private void synchronizeGroup(UserGroup group) throws AuthenticationToolException, StorageException {
		// A group that has disappeared is never imported again, only emptied.
		if (handleRemovedGroup(group)) {
			return;
		}
		importGroupsStrategy.importGroup(group.getName());
	}

	/**
	 * Handles groups that no longer exist on a server.
	 * <p>
	 * This is only possible on some authentication tools. By default this removes all users from the group.
	 *
	 * @return whether the group no longer exists on the server.
	 */
	private boolean handleRemovedGroup(UserGroup group) throws StorageException, AuthenticationToolException {
		// An already empty missing group is left untouched, which avoids writes on every run.
		if (!groupExists(group)) {
			if (group.getUserNames().isEmpty()) {
				// Don't bother clearing the empty group
				return true;
			}

			LOGGER.warn("Group " + group.getName()
					+ " to be synchronized does not exist on server. Removing all users from the group.");
			UserGroupUtils.removeAllUsersFromGroup(group, userIndex, groupIndex, messageBroker);

			return true;
		}

		return false;
	}

}
