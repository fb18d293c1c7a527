/*
 * Serves project-level endpoints for external analysis uploads: a debug dump of stored compile
 * commands, and three ways of deleting uploads. Every deletion path ends in deleteCommits, which
 * records the chosen commits in the deletion index and then schedules a job built with
 * DeleteExternalAnalysisResultsTrigger. For the filtered deletions, commits are gathered from two
 * sources, the commit infos of the result index and the per-partition commit lists of the status
 * index, each filtered by the same branch and timestamp predicate, and then merged into one set.
 * Empty partition or branch sets and null timestamps mean no restriction on that dimension.
 */
package com.melnevo.service.external;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultsTrigger;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/external-analysis")
public class ExternalAnalysisResultsService extends ApiBase {

	/**
	 * Opens the result index as it was at the commit's branch and timestamp, reads the results for
	 * the single given path in the partition, keeps only the compile command entries and joins the
	 * string form of their data with newlines; with no matching entries the result is an empty
	 * string.
	 */
	@GET
	@Path("debug-dump-compilation-commands/{commit}/{partition}/{path}")
	@Operation(summary = "Debug dump compilation commands", description = "Create a debug dump for compilation commands for a given file from a given partition.", tags = {
			"Debugging" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public String getCompilationCommandsDebugDump(
			@Parameter(description = "The commit of the external upload") @PathParam("commit") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The partition to read from") @PathParam("partition") String partition,
			@Parameter(description = "The path to read for") @PathParam("path") String path) throws StorageException {
		ExternalAnalysisResultIndex index = openProjectIndex(ExternalAnalysisResultIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		List<ExternalAnalysisResults> analysisResults = index.getAnalysisResults(partition, List.of(path));
		return analysisResults.stream()
				.flatMap(result -> result.getByType(ExternalAnalysisResultCompileCommand.class).stream())
				.map(ExternalAnalysisResultCompileCommand::getData).map(Object::toString)
				.collect(Collectors.joining("\n"));
	}

	@DELETE
	@Path("commits/{commit}")
	@Operation(summary = "Delete single upload", description = "Allows to delete a single external analysis upload.", tags = {
			"External Analysis" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteSingleUpload(@Parameter(description = "The commit of the external upload") @PathParam("commit") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The unresolved descriptor is resolved to a concrete commit and deleted directly, without
		// consulting either index for matches.
		deleteCommits(List.of(resolve(commit)));
	}

	@DELETE
	@Path("partitions/{partition}")
	@Operation(summary = "Delete upload partition", description = "Allows to delete all external analysis uploads of a partition.", tags = {
			"External Analysis" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteUploadPartition(
			@Parameter(description = "The partition that should be deleted") @PathParam("partition") String partition)
			throws StorageException {
		// With no branches and no timestamps the commit filter accepts everything, so every commit
		// known for this partition in either source is deleted.
		deleteCommits(getCommits(Set.of(partition), Collections.emptySet(), null, null));
	}

	@DELETE
	@Path("commits")
	@Operation(summary = "Delete multiple upload partitions", description = "Allows to delete external analysis uploads of multiple partitions based on branches and timestamps. Deletes all uploads if partitions, branches and timestamps are not set.", tags = {
			"External Analysis" })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteMultipleUploads(
			@Parameter(description = "The partitions that should be deleted. If not set, commits are deleted from all partitions.") @QueryParam("partition") Set<String> partitions,
			@Parameter(description = "The branches where external analysis uploads should be deleted. If not set, commits are deleted from all branches.") @QueryParam("branch") Set<String> branches,
			@Parameter(description = "The timestamp after external analysis uploads should be deleted (inclusive). If not set, the oldest entries are deleted, otherwise the entries that are between start and end are deleted.") @QueryParam("start") Long startTimestamp,
			@Parameter(description = "The timestamp before external analysis uploads should be deleted (inclusive). If not set, the newest entries are deleted, otherwise the entries that are between start and end are deleted") @QueryParam("end") Long endTimestamp)
			throws StorageException {
		// JAX-RS injects an empty set for an absent multi-valued query parameter, which getCommits
		// treats as "all". Bounds are inclusive: with start 100 and end 200, commits at 100, 150
		// and 200 match, while 99 and 201 do not.
		deleteCommits(getCommits(partitions, branches, startTimestamp, endTimestamp));
	}

	private Set<CommitDescriptor> getCommits(Set<String> partitions, Set<String> branches, Long startTimestamp,
			Long endTimestamp) throws StorageException {
		// The same branch and timestamp predicate is reused for both sources so that they select
		// commits by identical rules.
		Predicate<CommitDescriptor> commitFilter = composeCommitFilter(branches, startTimestamp, endTimestamp);

		// By analysis results
		Predicate<ExternalAnalysisCommitInfo> commitInfoFilter = commitInfo -> commitFilter
				.test(commitInfo.getCommit());
		// For the result source, the partition restriction is checked against each commit info's
		// own partition, while the status source instead iterates over the partitions.
		if (!partitions.isEmpty()) {
			commitInfoFilter = commitInfoFilter.and(commitInfo -> partitions.contains(commitInfo.getPartition()));
		}
		List<CommitDescriptor> commitsByAnalysisResult = getMatchingCommitsByAnalysisResult(commitInfoFilter);

		// By analysis status
		List<CommitDescriptor> commitsByAnalysisStatus = getMatchingCommitsByAnalysisStatus(partitions, commitFilter);
		// Returning a set merges commits found by both sources, and also duplicates within the
		// status list, into single entries according to CommitDescriptor equality.
		return CollectionUtils.unionSet(commitsByAnalysisResult, commitsByAnalysisStatus);
	}

	private static Predicate<CommitDescriptor> composeCommitFilter(Set<String> branches, Long startTimestamp,
			Long endTimestamp) {
		// Starts from an always-true predicate and ANDs on one condition per given criterion, so
		// leaving every criterion unset matches all commits.
		Predicate<CommitDescriptor> commitFilter = commit -> true;
		if (!branches.isEmpty()) {
			commitFilter = commitFilter.and(commit -> branches.contains(commit.getBranchName()));
		}
		if (startTimestamp != null) {
			// The boxed bound is unboxed in the comparison; it is only reached when non-null
			// because of the guard above.
			commitFilter = commitFilter.and(commit -> startTimestamp <= commit.getTimestamp());
		}
		if (endTimestamp != null) {
			commitFilter = commitFilter.and(commit -> commit.getTimestamp() <= endTimestamp);
		}
		return commitFilter;
	}

	private List<CommitDescriptor> getMatchingCommitsByAnalysisResult(Predicate<ExternalAnalysisCommitInfo> filter)
			throws StorageException {
		// Commit infos are loaded from the result index's branching layer rather than from a view
		// pinned to one branch and timestamp, so the branch filter alone decides which branches
		// count.
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalAnalysisResultIndex.loadCommitInfos(
				getProjectStorageSystem().openBranchingLayer(ExternalAnalysisResultIndex.class));
		return CollectionUtils.filterAndMap(commitInfos, filter, CommitAssociatedObjectBase::getCommit);
	}

	private List<CommitDescriptor> getMatchingCommitsByAnalysisStatus(Set<String> partitions,
			Predicate<CommitDescriptor> commitFilter) throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = (ExternalAnalysisStatusIndex) getProjectStorageSystem()
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		// An empty set is replaced by the names of all partitions the status index knows; this
		// reassigns only the local parameter, and the caller's set is left unchanged.
		if (partitions.isEmpty()) {
			partitions = CollectionUtils.mapToSet(statusIndex.getPartitionInfos(),
					ExternalAnalysisPartitionInfo::getName);
		}

		List<CommitDescriptor> matchingCommits = new ArrayList<>();
		for (String partition : partitions) {
			// The same commit may be listed under several partitions, so this list can hold
			// duplicates that only the later union removes.
			List<CommitDescriptor> commits = statusIndex.getCommitsForPartition(partition).extractFirstList();
			matchingCommits.addAll(CollectionUtils.filter(commits, commitFilter));
		}
		return matchingCommits;
	}

	/**
	 * Marking commits in the deletion index comes first, and the job is scheduled afterwards; an
	 * empty collection adds nothing but still schedules the job.
	 */
	private void deleteCommits(Collection<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisDeletionIndex externalAnalysisDeletionIndex = openProjectIndex(
				ExternalAnalysisDeletionIndex.class, null);
		for (CommitDescriptor commit : commits) {
			externalAnalysisDeletionIndex.addCommit(commit);
		}

		// The job carries the service's internal and primary public IDs, the trigger class and a
		// fixed description shown as the reason for the job.
		JobDescriptor deleteJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				DeleteExternalAnalysisResultsTrigger.class, null, "External data deletion triggered by user.");
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), deleteJob);
	}
}
