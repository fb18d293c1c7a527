/*
 * Clears the spec item history index and, when the project schema has it, the latest-revision
 * cache. It also requests a rollback of every requirements management connector branch to
 * timestamp 0 through a non-postponable output commit. getWriteStores names both stores, and the
 * trigger runs at priority-fully-isolated concurrency.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.utils.ProjectUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Triggers a cleanup of the spec item history index and spec item revision cache and requests a rollback of all
 * requirements management connector branches of the project.
 */

public class SpecItemIndexCleanupTrigger extends PrivilegedTriggerBase {

	public void execute() throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem =
				indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());

		// The connector branches come from the project configuration, resolved through the public
		// project id.
		List<CommitDescriptor> rollbackCommits = SpecItemIndex
				.getRequirementManagementConnectorBranches(
						ProjectUtils.retrieveProjectConfig(
								indexLayer.openGlobalIndex(ProjectIndex.class)
										.resolveProject(jobDescriptor.getPublicProjectId()),
								indexLayer))
				.stream()
				.map(branch -> new CommitDescriptor(branch, 0L))
				.toList();

		RollbackRequestedCommitDescriptor commit = new RollbackRequestedCommitDescriptor(rollbackCommits,
				"Forced Spec Item cleanup triggered by: " + jobDescriptor.getParameter());
		commit.setMayNotBePostponed(true);
		setOutputCommit(commit);
		SpecItemHistoryIndex specItemIndex = (SpecItemHistoryIndex) projectStorageSystem
				.openProjectIndex(SpecItemHistoryIndex.class, null);
		specItemIndex.clear();

		// The revision cache is opened and cleared only when the schema has an entry for it.
		if (projectStorageSystem.getSchema().getEntry(SpecItemLatestRevisionCacheIndex.INDEX_NAME) != null) {
			SpecItemLatestRevisionCacheIndex revisionCacheIndex = (SpecItemLatestRevisionCacheIndex) projectStorageSystem
					.openProjectIndex(SpecItemLatestRevisionCacheIndex.class, null);
			revisionCacheIndex.clear();
		}
	}

	@Override
	public Set<String> getWriteStores() {
		return Set.of("spec-item-history", SpecItemLatestRevisionCacheIndex.INDEX_NAME);
	}

	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
