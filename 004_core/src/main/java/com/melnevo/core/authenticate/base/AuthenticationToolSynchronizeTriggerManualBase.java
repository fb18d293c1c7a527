package com.melnevo.core.authenticate.base;

import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for triggers that synchronize a single group or all groups on demand.
 */
public abstract class AuthenticationToolSynchronizeTriggerManualBase extends
		AuthenticationToolSynchronizeTriggerAutoBase {

	/** The name of the server whose groups should be synchronized */
	private String serverName;

	/** The name of the group to synchronize, or "#ALL_GROUPS#" to synchronize all groups. */
	private String groupName;

	@Override
	protected void postInitHook() {
		// Manual triggers always need a parameter, so a missing one fails at init rather than in
		// execute.
		if (jobDescriptor.getParameter() == null) {
			throw new IllegalStateException("Expected a job parameter!");
		}

		// Expects "server:group", for example "ldap1:#ALL_GROUPS#". A server or group name
		// containing ':' yields more than two parts and fails the assertion.
		String[] parameters = jobDescriptor.getParameter().split(":");
		CCSMAssert.isTrue(parameters.length == 2,
				"Expected exactly server name and group name separated by ':', but was " +
						jobDescriptor.getParameter());

		serverName = parameters[0];
		groupName = parameters[1];
	}

	@Override
	protected String getServerName() {
		return serverName;
	}

	@Override
	protected void synchronize() throws StorageException, AuthenticationToolException {
		// The "#ALL_GROUPS#" marker also synchronizes users without a remote group, as the
		// automatic trigger does.
		if (groupName.equals("#ALL_GROUPS#")) {
			synchronizeAllGroupsAndUsers();
		} else {
			synchronizeSingleGroup();
		}
	}

	/** Synchronizes the single group associated with the job parameter. */
	private void synchronizeSingleGroup() throws StorageException, AuthenticationToolException {
		IAuthenticationToolProvider toolProvider = getToolProvider();
		ISynchronizeGroupsStrategy strategy = toolProvider.createSynchronizeGroupsStrategy(getServerName());
		UserGroupIndex userGroupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		// The group is looked up locally first so an unknown name fails with a clear message
		// before the remote call.
		UserGroup groupToSynchronize = userGroupIndex.getUserGroup(groupName);
		if (groupToSynchronize == null) {
			throw new AuthenticationEntityNotFoundException("Group " + groupName + " not found!");
		}
		// Runs synchronously, unlike synchronizeSingleGroup, so the trigger ends only when the
		// group is done.
		strategy.synchronizeSingleGroupNow(groupToSynchronize.getName());
	}

}
