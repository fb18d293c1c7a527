/*
 * Lets the shared asynchronous group synchronization check whether TFS groups still exist. A
 * stored group is first looked up by its remote ID and, if that finds nothing, by display name.
 * When the name lookup succeeds, the stored group's remote ID is replaced with the one found on
 * the server and saved to the group index, so later checks find it by ID. Manual triggers for this
 * strategy use TfsAuthorizationSynchronizeTriggerManual.
 */
package com.melnevo.core.authenticate.tfs;

import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.SynchronizeGroupsAsyncStrategyBase;
import com.melnevo.core.runtime.impl.progress.GlobalAnalysisProgressIndex;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

class TfsSynchronizeGroupsAsyncStrategy extends SynchronizeGroupsAsyncStrategyBase<TfsAuthorizationServerDescription> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Used for each server lookup; each call opens a fresh TFS connection.
	 */
	private final ExternalCredentials externalCredentials;

	public TfsSynchronizeGroupsAsyncStrategy(
			NamedServer<TfsAuthorizationServerDescription> serverDescription,
			ExternalCredentials externalCredentials,
			UserIndex userIndex,
			UserGroupIndex groupIndex,
			GlobalAnalysisProgressIndex progressIndex,
			IImportGroupsStrategy importGroupsStrategy,
			IMessageBroker messageBroker) {
		super(serverDescription, userIndex, groupIndex, progressIndex, importGroupsStrategy, messageBroker);
		this.externalCredentials = externalCredentials;
	}

	@Override
	protected boolean groupExists(UserGroup group) throws AuthenticationToolException, StorageException {
		TeamFoundationIdentity groupById = TfsAuthorizationUtils
				.findGroupById(externalCredentials, group);
		// A null identity means the ID lookup found nothing, so the name is tried next.
		if (groupById == null) {
			LOGGER.warn(
					"Group + " + group.getName() + " cannot be found by ID on the server. Attempting lookup by name.");

			Optional<UserGroup> groupByName = TfsAuthorizationUtils
					.findGroupByName(externalCredentials, getServer().name(), group.getName());
			if (groupByName.isPresent()) {
				LOGGER.warn("Group " + group.getName() + " has different ID on server. Updating " + group
						.getRemoteGroup() + " with " + groupByName.get().getRemoteGroup());
				// The remote ID must be set before setGroup so that the index stores the new ID.
				// The group then counts as existing.
				group.setRemoteGroup(groupByName.get().getRemoteGroup());
				groupIndex.setGroup(group);
				return true;
			}
		}

		// Reached when the ID lookup succeeded (true) or when both lookups failed (false).
		return groupById != null;
	}

	@Override
	protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		return TfsAuthorizationSynchronizeTriggerManual.class;
	}

}
