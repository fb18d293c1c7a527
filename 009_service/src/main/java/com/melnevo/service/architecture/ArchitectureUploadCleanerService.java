/*
 * Rolls back architecture uploads that the analysis has not yet processed. The DELETE endpoint
 * reads uploads newer than the requested timestamp from the external architecture upload store,
 * either across all branches or on one branch, and groups them by branch. It then drops uploads at
 * or before the branch's recorded analysis timestamp. For each branch the smallest rollback
 * timestamp is kept in a shared map. That map is applied first to the upload store's branching
 * layer and then handed to a scheduled force-rollback job.
 */
package com.melnevo.service.architecture;

import com.melnevo.core.analysis.trigger.RollbackRequestedCommitDescriptor;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Provides an API endpoint to remove unprocessed architecture uploads.
 */
@Path("api/projects/{project}/architectures")
public class ArchitectureUploadCleanerService extends ApiBase {

	/**
	 * Deletes all architecture uploads after the given timestamp that have not
	 * yet been processed by the analysis. If a branch is given, only uploads on
	 * that branch are considered.
	 */
	@DELETE
	@Path("all-unprocessed-uploads")
	@RequiresProjectPermission(EProjectPermission.EDIT_ARCHITECTURES)
	@Operation(summary = "Delete all unprocessed architecture uploads", description = "Deletes all commits of the architecture identified by the provided architecture path.", tags = {
			"Architecture"})
	public void deleteAllUnprocessedArchitectureCommits(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@PathParam("project") PublicProjectId project
	) throws StorageException {
		// Maps each branch name to that branch's uploads newer than the t parameter's timestamp,
		// in reverse of the descriptors' natural order.
		Map<String, List<CommitDescriptor>> commits = extractArchitectureUploadInfoList(project, commit);
		Map<String, Long> rollbackBranches = new HashMap<>();
		// Holds analysis progress per branch; a branch with no recorded state yields null, and
		// then every upload on it is rolled back.
		BranchAnalysisStateIndex branchAnalysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		for (Map.Entry<String, List<CommitDescriptor>> commitsPerBranch : commits.entrySet()) {
			AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(commitsPerBranch.getKey());
			for (CommitDescriptor uploadCommit : commitsPerBranch.getValue()) {
				// Uploads at or before the analysed timestamp count as processed and are kept.
				// Example: with a state at 1000 and uploads at 900, 1100 and 1200, only 1100 and
				// 1200 go on to the rollback calculation.
				if (analysisState != null && uploadCommit.getTimestamp() <= analysisState.getTimestamp()) {
					continue;
				}
				// Each remaining upload can only lower the branch's rollback point, so the
				// earliest unprocessed upload decides it.
				calculateRollbackInfo(uploadCommit, rollbackBranches);
			}

		}
		IBranchingLayer uploadBranchingLayer = openExternalResultBranchingLayer(project);

		// The store is rolled back before the job is scheduled; with an empty map no job is
		// scheduled, but performRollback is still called with the empty map.
		uploadBranchingLayer.performRollback(rollbackBranches);
		scheduleRollback(rollbackBranches);
	}

	/**
	 * Extracts the architecture upload info. If no branch is provided the whole
	 * index is traversed. Otherwise, only the given branch will be traversed
	 */
	private Map<String, List<CommitDescriptor>> extractArchitectureUploadInfoList(
			PublicProjectId project, UnresolvedCommitDescriptor commit
	) throws StorageException {
		List<ArchitectureExternalUploadInfoService.ArchitectureCommitUploadInfo> uploads;
		// A t value without a branch prefix reads uploads of every branch; with a prefix only that
		// branch's timestamps are read.
		if (commit.getBranchName() == null) {
			uploads = ArchitectureExternalUploadInfoService
					.extractArchitectureUploadInfoList(openExternalResultBranchingLayer(project));
		} else {
			uploads = extractArchitectureUploadInfoListForBranch(project, commit.getBranchName());
		}
		// The filter is strict, so an upload exactly at the given timestamp is excluded;
		// groupingBy keeps the sorted encounter order inside each branch list.
		return uploads.stream()
				.filter(upload -> upload.commit.getTimestamp() > commit.getTimestamp())
				.map(upload -> upload.commit)
				.sorted(Comparator.reverseOrder())
				.collect(Collectors.groupingBy(CommitDescriptor::getBranchName));
	}

	private List<ArchitectureExternalUploadInfoService.ArchitectureCommitUploadInfo> extractArchitectureUploadInfoListForBranch(
			PublicProjectId project, String branch
	) throws StorageException {
		CommitLayeringBranchingLayer uploadBranchingLayer = openExternalResultBranchingLayer(project);
		List<ArchitectureExternalUploadInfoService.ArchitectureCommitUploadInfo> architectureUploadInfoList
				= new ArrayList<>();
		List<Long> allTimestampsOnBranch = uploadBranchingLayer.getAllTimestampsForBranch(branch);

		// Builds one upload info per stored timestamp, in the order the branching layer returns
		// them.
		for (Long uploadTimestamp : allTimestampsOnBranch) {
			architectureUploadInfoList.add(ArchitectureExternalUploadInfoService.extractArchitectureCommitUploadInfo(
					uploadBranchingLayer, branch, uploadTimestamp));

		}
		return architectureUploadInfoList;
	}

	/**
	 * Calculate the rollback info and adds it to the rollbackInfo map.
	 */
	private static void calculateRollbackInfo(
			CommitDescriptor artificialUploadCommit, Map<String, Long> rollbackInfo
	) throws BadRequestException {
		// The rollback target is the descriptor returned by cloneWithDecrementedTimestamp, not the
		// upload commit itself.
		CommitDescriptor rollbackCommit = artificialUploadCommit.cloneWithDecrementedTimestamp();
		// Long::min keeps the earliest target per branch: if "main" receives 1199 and then 1099,
		// the map keeps 1099.
		rollbackInfo.merge(rollbackCommit.getBranchName(), rollbackCommit.getTimestamp(), Long::min);
	}

	private void scheduleRollback(
			Map<String, Long> rollbackInfos
	) throws StorageException {
		// With nothing to roll back, no job is created.
		if (rollbackInfos.isEmpty()) {
			return;
		}
		List<CommitDescriptor> rollbackCommits = new ArrayList<>();
		for (Map.Entry<String, Long> entry : rollbackInfos.entrySet()) {
			// Builds one descriptor per branch, placed at that branch's earliest target.
			CommitDescriptor commit = new CommitDescriptor(entry.getKey(), entry.getValue());
			rollbackCommits.add(commit);
		}

		RollbackRequestedCommitDescriptor commitDescriptor =
				new RollbackRequestedCommitDescriptor(rollbackCommits,
						"scheduled due to deleting architecture uploads");

		// The job names this project by its internal and primary public ids and runs
		// ForceRollbackTrigger with the collected descriptors. It gets a fresh random UUID on
		// every request.
		JobDescriptor rollbackJob =
				new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
						ForceRollbackTrigger.class, commitDescriptor,
						"Scheduled due to deleting architecture uploads",
						UUID.randomUUID());


		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), rollbackJob);
	}

	private CommitLayeringBranchingLayer openExternalResultBranchingLayer(
			PublicProjectId projectId
	) throws StorageException {
		// Loads the schema entry named external-architecture-uploads through the schema cache for
		// the project's resolved internal id. The store opened next uses the same name, and the
		// two together build the branching layer.
		SchemaEntry entry = IndexSchema.load(getProjectStorageSystem(),
				getIndexLayer().getStorageSystemCacheProvider(
								getIndexLayer().resolveToInternalProjectId(projectId).toString())
						.getCacheAccess(IndexSchemaCache.class)).getEntry("external-architecture-uploads");
		IStore commitLayeringBranchingLayer = openStoreInProject("external-architecture-uploads",
				ExternalArchitectureUploadIndex.class);
		// The cast throws ClassCastException if the entry yields another kind of branching layer.
		// Each call opens a new layer, so the branch-less DELETE path opens it twice.
		return (CommitLayeringBranchingLayer) IBranchingLayer.create(commitLayeringBranchingLayer, entry);
	}


}
