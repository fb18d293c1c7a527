/*
 * Replaces direct synchronization with scheduling. Each request becomes a maintenance job of the
 * trigger class chosen by the subclass, with 'serverName:groupName' as its parameter.
 * Synchronizing all groups schedules one job with the ALL_GROUPS marker as the group name. It
 * returns an empty list at once, since names are only known once the job runs.
 */
package com.melnevo.core.authenticate.base;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.GlobalAnalysisProgressIndex;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * {@link ISynchronizeGroupsStrategy} that does not execute synchronizations themselves but rather schedules a job to
 * perform that synchronization.
 */
public abstract class SynchronizeGroupsAsyncStrategyBase<ServerDescription extends ServerDescriptionBase>
		extends SynchronizeGroupsStrategyBase<ServerDescription> {

	public static final String SERVER_NAME_PARAMETER_NAME = "server-name";

	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/**
	 * Joins server and group names into the job parameter, e.g. server 'ldap1' and group 'dev'
	 * give 'ldap1:dev'.
	 */
	public static final String DELIMITER = ":";

	private final GlobalAnalysisProgressIndex progressIndex;

	protected SynchronizeGroupsAsyncStrategyBase(NamedServer<ServerDescription> server, UserIndex userIndex,
			UserGroupIndex groupIndex, GlobalAnalysisProgressIndex progressIndex,
			IImportGroupsStrategy importGroupsStrategy, IMessageBroker messageBroker) {
		super(server, userIndex, groupIndex, messageBroker, importGroupsStrategy);
		this.progressIndex = progressIndex;
	}

	@Override
	public void synchronizeSingleGroup(String groupName) throws AuthenticationToolException {
		try {
			String serverName = getServer().name();
			// Only queues the job; unlike synchronizeSingleGroupNow in the base class, this does
			// not check that the group exists.
			ISchedulerCommunicator.getInstance().scheduleExternalJob(progressIndex, messageBroker,
					JobDescriptor.createMaintenanceTriggerWithParameter(getTriggerClass(),
							serverName + DELIMITER + groupName,
							"Scheduled as user triggered group synchronization for server " + serverName + " and group "
									+ groupName));
		} catch (StorageException e) {
			// Storage failures are rethrown as AuthenticationToolException, because this override
			// declares only that exception.
			throw new AuthenticationToolException("Failed to schedule synchronization job!", e);
		}
	}

	@Override
	public List<String> synchronizeAllGroups() throws AuthenticationToolException {
		synchronizeSingleGroup(SynchronizeGroupsStrategyBase.ALL_GROUPS);
		return Collections.emptyList();
	}

	/**
	 * Trigger that the scheduled job runs; it receives the combined server and group parameter.
	 */
	protected abstract Class<? extends PrivilegedTriggerBase> getTriggerClass();
}
