/*
 * Synchronizes Crowd groups by name for one server. Grouping is assumed stable, so the base class
 * only rechecks that each known group still exists remotely. The constructor passes the indexes,
 * the group-import strategy and the broker to SynchronizeGroupsAsyncStrategyBase. This class adds
 * the Crowd existence check and names the manual trigger class to use.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeGroupsAsyncStrategyBase;
import com.melnevo.core.runtime.impl.progress.GlobalAnalysisProgressIndex;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Grouping sync strategy that synchronizes user groups by their name. We assume that the grouping does not
 * change and only recheck groups whether they still exists on the remote server.
 */
class CrowdSynchronizeGroupsAsyncStrategy extends
		SynchronizeGroupsAsyncStrategyBase<CrowdServerDescription> {

	/**
	 * The import strategy comes from CrowdProvider.createImportGroupsStrategy for the same server
	 * name.
	 */
	public CrowdSynchronizeGroupsAsyncStrategy(NamedServer<CrowdServerDescription> server,
											   UserIndex userIndex,
											   UserGroupIndex groupIndex,
											   GlobalAnalysisProgressIndex progressIndex,
											   IImportGroupsStrategy importGroupsStrategy,
											   IMessageBroker messageBroker) {
		super(server, userIndex, groupIndex, progressIndex, importGroupsStrategy, messageBroker);
	}

	@Override
	protected boolean groupExists(UserGroup group) throws AuthenticationToolException {
		CrowdServerDescription serverDescription = getServer().serverDescription();
		// Checks the group's remote name, not its local one, against the Crowd server in the
		// stored description.
		return CrowdUtils.groupExists(serverDescription, group.getRemoteGroup());
	}

	@Override
	protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		return CrowdSynchronizeTriggerManual.class;
	}
}
