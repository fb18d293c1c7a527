package com.melnevo.core.authenticate.base;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for triggers that synchronize users and groups with an authentication tool server.
 */
public abstract class AuthenticationToolSynchronizeTriggerAutoBase extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// Only authentication tool errors are logged and swallowed so the scheduled trigger keeps
		// running; StorageException still propagates.
		try {
			synchronize();
		} catch (AuthenticationToolException e) {
			LOGGER.error("Failed to synchronize with " + getToolProvider().getAuthenticationTool() + " server " + getServerName() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public ETriggerCost getExpectedCost() {
		// Marked expensive because a run contacts the remote server for every group and user.
		return ETriggerCost.EXPENSIVE;
	}

	/** Return the name of the server this trigger listens to. */
	protected String getServerName() {
		String scheduledServerName = jobDescriptor.getParameter();
		// The parameter is set only when the trigger is scheduled from an option, so null signals
		// misuse.
		CCSMAssert.isNotNull(scheduledServerName, "Trigger was not scheduled by an option!");
		// The parameter holds an option name plus selector, and the selector part is the server
		// name.
		return OptionRegistryBase.extractOptionNameAndSelector(scheduledServerName).getSecond();
	}

	/** Returns the tool provider for the named server */
	protected final IAuthenticationToolProvider getToolProvider() throws StorageException {
		// A fresh global storage system is opened and a new provider built on each call.
		return getToolProvider(indexLayer.openGlobalStorageSystem());
	}

	/** {@link #getToolProvider()} but allows passing a GlobalStorageSystem instead of this trigger's field */
	protected abstract IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem);

	/**
	 * Triggers the synchronization of all groups and of all users that are not assigned to a remote group.
	 */
	protected void synchronize() throws AuthenticationToolException, StorageException {
		synchronizeAllGroupsAndUsers();
	}

	/** Synchronizes all groups and the corresponding user membership for the given server. */
	protected void synchronizeAllGroupsAndUsers()
			throws AuthenticationToolException, StorageException {
		IAuthenticationToolProvider toolProvider = getToolProvider();
		ISynchronizeGroupsStrategy groupSynchronizer = toolProvider.createSynchronizeGroupsStrategy(getServerName());
		// Groups are synchronized first, and users covered by remote groups are handled there.
		groupSynchronizer.synchronizeAllGroupsNow();

		// Users that do not belong to any remote group are not covered by the group sync.
		synchronizeUsersWithoutRemoteGroup();
	}

	/** Run a strategy that synchronizes all users without remote groups for the given server. */
	private void synchronizeUsersWithoutRemoteGroup() throws StorageException, AuthenticationToolException {
		IAuthenticationToolProvider toolProvider = getToolProvider();
		ISynchronizeUsersStrategy synchronizeUsersStrategy = toolProvider.createSynchronizeUsersStrategy(
				getServerName());
		UserGroupIndex userGroupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		// Only users of this server with no remote-linked group are passed on, so no user is
		// synchronized twice.
		List<User> usersWithoutGroup = getUsersWithoutGroup(userGroupIndex,
				synchronizeUsersStrategy.getUsersForServer());
		synchronizeUsersStrategy.synchronizeUsers(usersWithoutGroup);
	}

	/** Returns a list of all users in <code>allUsers</code> that do not belong to a group that is linked to a remote server. */
	private static List<User> getUsersWithoutGroup(UserGroupIndex userGroupIndex, List<User> allUsers)
			throws StorageException {
		List<User> usersWithoutGroups = new ArrayList<>();

		for (User user : allUsers) {
			// Users whose groups are all local, or who have no group at all, are included.
			if (!hasRemoteGroup(userGroupIndex, user)) {
				usersWithoutGroups.add(user);
			}
		}

		return usersWithoutGroups;
	}

	/** Returns true if the given user belongs to a group that is linked to a remote server. */
	private static boolean hasRemoteGroup(UserGroupIndex userGroupIndex, User user) throws StorageException {
		// A group counts as remote when its remote group is non-null.
		return userGroupIndex.getGroupsForUser(user).stream()
				.anyMatch(userGroup -> userGroup.getRemoteGroup() != null);
	}

}
