package com.melnevo.core.authenticate.base;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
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
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for periodic authentication tool synchronization triggers.
 */
public abstract class AuthenticationToolSynchronizeTriggerAutoBase extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Authentication tool failures are logged and swallowed so the scheduled trigger is not failed
	 * by remote errors. StorageException still propagates.
	 */
	@Override
	public void execute() throws StorageException {
		try {
			synchronize();
		} catch (AuthenticationToolException e) {
			// Building this message calls getToolProvider() again, which can itself throw
			// StorageException while handling the error.
			LOGGER.error("Failed to synchronize with " + getToolProvider().getAuthenticationTool() + " server "
					+ getServerName() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	@Override
	public ETriggerResourceCost getResourceCost() {
		return ETriggerResourceCost.LIGHT;
	}

	/**
	 * Returns the server name for this trigger instance. Extracted from the parameter of the job descriptor.
	 */
	protected String getServerName() {
		// The parameter is an option name plus selector; the selector part is the server name.
		String parameter = jobDescriptor.getParameter();
		CCSMAssert.isNotNull(parameter, "Trigger was not scheduled by an option!");
		Pair<String, String> nameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(parameter);
		return nameAndSelector.getSecond();
	}

	/**
	 * Gets the authentication tool provider for this instance.
	 */
	protected final IAuthenticationToolProvider getToolProvider() throws StorageException {
		return getToolProvider(indexLayer.openGlobalStorageSystem());
	}

	/**
	 * Retrieves the authentication tool provider for this instance.
	 */
	protected abstract IAuthenticationToolProvider getToolProvider(GlobalStorageSystem globalStorageSystem);

	/**
	 * Synchronizes the users and groups with the server. Base implementation synchronizes all groups and users without
	 * remote group.
	 *
	 * @throws StorageException        in case the tool provider can't be retrieved
	 * @throws AuthenticationToolException in case the synchronization fails, e.g. due to network issues
	 */
	protected void synchronize() throws AuthenticationToolException, StorageException {
		// Subclasses may override to narrow the synchronization; the default covers all groups
		// plus the remaining users.
		synchronizeAllGroupsAndUsers();
	}

	/**
	 * Synchronizes all group and users not belonging to a remote group.
	 *
	 * @throws AuthenticationToolException in case the synchronization fails, e.g. due to network issues
	 * @throws StorageException        in case the provider can't be retrieved
	 */
	protected void synchronizeAllGroupsAndUsers() throws AuthenticationToolException, StorageException {
		// Groups are synchronized first; then users who belong to no remote group are synchronized
		// separately, because the group sync does not cover them.
		ISynchronizeGroupsStrategy strategy = getToolProvider().createSynchronizeGroupsStrategy(getServerName());
		strategy.synchronizeAllGroupsNow();
		synchronizeUsersWithoutRemoteGroup();
	}

	/**
	 * Synchronizes users without remote group on the remote server.
	 *
	 * @throws StorageException        in case of internal failure
	 * @throws AuthenticationToolException in case of unrecoverable provider failure
	 */
	private void synchronizeUsersWithoutRemoteGroup() throws StorageException, AuthenticationToolException {
		ISynchronizeUsersStrategy strategy = getToolProvider().createSynchronizeUsersStrategy(getServerName());
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		List<User> users = getUsersWithoutGroup(groupIndex, strategy.getUsersForServer());
		strategy.synchronizeUsers(users);
	}

	private static List<User> getUsersWithoutGroup(UserGroupIndex groupIndex, List<User> users) throws StorageException {
		List<User> filteredUsers = new ArrayList<>();
		for (User user : users) {
			// A user is excluded as soon as any one of their groups has a remote group.
			if (!hasRemoteGroup(groupIndex, user)) {
				filteredUsers.add(user);
			}
		}
		return filteredUsers;
	}

	private static boolean hasRemoteGroup(UserGroupIndex groupIndex, User user) throws StorageException {
		return groupIndex.getGroupsForUser(user).stream()
				.anyMatch(group -> group.getRemoteGroup() != null);
	}
}
