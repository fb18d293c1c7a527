package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.accounts.ExternalAccount;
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

/**
 * Strategy for TFS servers to synchronize groups asynchronously.
 */
class TfsSynchronizeGroupsAsyncStrategy extends SynchronizeGroupsAsyncStrategyBase<TfsAuthorizationServerDescription> {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ExternalAccount externalAccount;

	/**
	 * Initialises strategy with a TFS server description.
	 */
	public TfsSynchronizeGroupsAsyncStrategy(NamedServer<TfsAuthorizationServerDescription> server,
											 ExternalAccount externalAccount, UserIndex userIndex, UserGroupIndex groupIndex,
											 GlobalAnalysisProgressIndex progressIndex, IImportGroupsStrategy importGroupsStrategy,
											 IMessageBroker messageBroker) {
		super(server, userIndex, groupIndex, progressIndex, importGroupsStrategy, messageBroker);
		this.externalAccount = externalAccount;
	}

	/**
	 * Checks remote TFS server for the existence of the given group.
	 */
	@Override
	protected boolean groupExists(UserGroup group) throws AuthenticationToolException, StorageException {
		// Re-find the group by its unique identifier to check that the group still exists.
		Optional<UserGroup> groupById = TfsAuthorizationUtils.findGroupById(externalAccount, getServer().name(), group);
		if (groupById.isEmpty()) {
			// When the stored id no longer resolves, the name is tried before treating the group
			// as deleted, so a group recreated under the same name is kept.
			LOGGER.warn(
					"Group + " + group.getName() + " cannot be found by ID on the server. Attempting lookup by name.");
			// try again using the group name
			Optional<UserGroup> groupByName =
					TfsAuthorizationUtils.findGroupByName(externalAccount, getServer().name(), group.getName());
			if (groupByName.isPresent()) {
				LOGGER.warn("Group " + group.getName() + " has different ID on server. Updating " +
						group.getRemoteGroup() + " with " + groupByName.get().getRemoteGroup());
				// The stored id is replaced and persisted straight away, so later lookups by id
				// succeed without falling back to the name again.
				group.setRemoteGroup(groupByName.get().getRemoteGroup());
				groupIndex.setGroup(group);
				return true;
			}
		}

		// Reached only when the id lookup succeeded or both lookups failed.
		return groupById.isPresent();
	}

	/**
	 * Returns class of the trigger that is executed asynchronously.
	 */
	@Override
	protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		// Asynchronous runs use the manual trigger class; scheduled runs use the automatic trigger
		// set on the description.
		return TfsAuthorizationSynchronizeTriggerManual.class;
	}
}
