/*
 * Privileged trigger that resolves the job's project configuration, collects the
 * requirement-management connector branches from it and, if there are any, requests a rollback of
 * them. It then clears the spec item history index, and also the revision cache when the schema
 * has that store. It declares those two stores as its write stores and runs with priority, fully
 * isolated concurrency.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import com.melnevo.core.utils.ProjectUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger that rolls back the history of all spec items.
 */
public class SpecItemIndexCleanupTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem =
				indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());

		List<CommitDescriptor> rollbackCommits =
				SpecItemIndex.getRequirementManagementConnectorBranches(ProjectUtils.retrieveProjectConfig(
								indexLayer.openGlobalIndex(ProjectIndex.class).resolveProject(jobDescriptor.getInternalProjectId()),
								indexLayer)).stream()
						.map(branch -> new CommitDescriptor(branch, 0L)).toList();
		// With no branches no rollback is requested, but the history index below is still cleared.
		if (!rollbackCommits.isEmpty()) {
			addPostTriggerAction(new IPostTriggerAction.RequestRollback(RollbackRequest.builder().withRollbackCommits(
					rollbackCommits, RollbackRequest.ERollbackInclusiveness.EXCLUSIVE).withReason(
							"Forced Spec Item cleanup triggered by: " + jobDescriptor.getParameter())
					.neverPostpone().build()));
		}
		projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null).clear();

		// Clear the cache only if it exists in the schema.
		if (projectStorageSystem.getSchema().getEntry("spec-item-revision-cache") != null) {
			// Skipping this when the store is absent keeps openProjectIndex from being called on a
			// store the schema does not have.
			projectStorageSystem.openProjectIndex(SpecItemLatestRevisionCacheIndex.class, null).clear();
		}
	}

	@Override
	public Set<String> getWriteStores() {
		// Both stores are declared even when the cache store is absent from the schema and only
		// the history is cleared.
		return Set.of("spec-item-history", "spec-item-revision-cache");
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
