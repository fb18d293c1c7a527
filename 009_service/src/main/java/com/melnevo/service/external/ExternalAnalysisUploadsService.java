/*
 * Exposes project-scoped REST endpoints for external analysis uploads, and every endpoint requires
 * the external-uploads project permission. One endpoint reads the compile-command results stored
 * for a file in a partition at a given commit and returns them as text. The three delete endpoints
 * differ only in how they pick commits: a single resolved commit, every commit of one partition,
 * or commits matched by partition, branch and time range. Commit selection merges matches from the
 * upload index and the status index. deleteCommits then records the commits in the deletion index
 * and schedules one deletion job.
 */
package com.melnevo.service.external;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultsTrigger;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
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
import org.jspecify.annotations.NonNull;

/** API for debugging & interacting with external analysis uploads. */
@Path("api/projects/{project}/external-analysis")
public class ExternalAnalysisUploadsService extends ApiBase {

	@Operation(summary = "Debug dump compilation commands", description = """
			Create a debug dump for compilation commands for a given file from a given partition.""", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@GET
	@Path("debug-dump-compilation-commands/{commit}/{partition}/{path}")
	public String getCompilationCommandsDebugDump(
			@Parameter(description = "The commit of the external upload") @PathParam("commit") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The partition to read from") @PathParam("partition") String partition,
			@Parameter(description = "The path to read for") @PathParam("path") String path) throws StorageException {
		// The value index is opened as of the commit's branch and timestamp, so the dump shows the
		// stored results at that point in history rather than the latest state.
		ExternalAnalysisValueIndex index = openProjectIndex(ExternalAnalysisValueIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		// A result may hold several compile commands, so they are flattened and each one's data is
		// rendered with toString and joined by newlines. If no results or commands exist, the
		// response is an empty string.
		return index.getExternalAnalysisResults(partition, path).stream()
				.flatMap(result -> result.getByType(ExternalAnalysisResultCompileCommand.class).stream())
				.map(ExternalAnalysisResultCompileCommand::getData).map(Object::toString)
				.collect(Collectors.joining("\n"));
	}

	@Operation(summary = "Delete single upload", description = """
			Allows to delete a single external analysis upload.""", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@DELETE
	@Path("commits/{commit}")
	public void deleteSingleUpload(
			@Parameter(description = "The commit of the external upload") @PathParam("commit") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The unresolved descriptor from the path is resolved to a concrete commit first, and only
		// that commit is deleted.
		deleteCommits(List.of(resolve(commit)));
	}

	@Operation(summary = "Delete upload partition", description = """
			Allows to delete all external analysis uploads of a partition.""", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@DELETE
	@Path("partitions/{partition}")
	public void deleteUploadPartition(
			@Parameter(description = "The partition that should be deleted") @PathParam("partition") String partition)
			throws StorageException {
		// An empty branch set and null timestamps give a filter that accepts every commit, so only
		// the partition restricts the selection.
		deleteCommits(getCommits(Set.of(partition), Collections.emptySet(), null, null));
	}

	@Operation(summary = "Delete multiple upload partitions", description = """
			Allows to delete external analysis uploads of multiple partitions based on branches and timestamps. \
			Deletes all uploads if partitions, branches and timestamps are not set.""", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@DELETE
	@Path("commits")
	public void deleteMultipleUploads(
			@Parameter(description = "The partitions that should be deleted. If not set, commits are deleted from all partitions.") @QueryParam("partition") Set<String> partitions,
			@Parameter(description = "The branches where external analysis uploads should be deleted. If not set, commits are deleted from all branches.") @QueryParam("branch") Set<String> branches,
			@Parameter(description = "The timestamp after external analysis uploads should be deleted (inclusive). If not set, the oldest entries are deleted, otherwise the entries that are between start and end are deleted.") @QueryParam("start") Long startTimestamp,
			@Parameter(description = "The timestamp before external analysis uploads should be deleted (inclusive). If not set, the newest entries are deleted, otherwise the entries that are between start and end are deleted") @QueryParam("end") Long endTimestamp)
			throws StorageException {
		// The sets are used with isEmpty further on, so they must be non-null. An empty set means
		// no restriction on that dimension.
		deleteCommits(getCommits(partitions, branches, startTimestamp, endTimestamp));
	}

	private Set<CommitDescriptor> getCommits(Set<String> partitions, Set<String> branches, Long startTimestamp,
			Long endTimestamp) throws StorageException {
		// The same commit filter serves both lookups. The partition restriction is added to the
		// commit-info predicate for the upload index, while the status lookup handles partitions
		// by iterating over them.
		Predicate<CommitDescriptor> commitFilter = composeCommitFilter(branches, startTimestamp, endTimestamp);

		Predicate<ExternalAnalysisCommitInfo> commitInfoFilter =
				commitInfo -> commitFilter.test(commitInfo.getCommit());
		if (!partitions.isEmpty()) {
			commitInfoFilter = commitInfoFilter.and(commitInfo -> partitions.contains(commitInfo.getPartition()));
		}

		// The union is built as a set so commits found by both lookups are not duplicated.
		List<CommitDescriptor> commitsByAnalysisResult = getMatchingCommitsByAnalysisResult(commitInfoFilter);
		List<CommitDescriptor> commitsByAnalysisStatus = getMatchingCommitsByAnalysisStatus(partitions, commitFilter);

		return CollectionUtils.unionSet(commitsByAnalysisResult, commitsByAnalysisStatus);
	}

	/**
	 * Starts from an accept-all predicate and adds one condition per given argument, with both
	 * bounds inclusive. For example, with branches {main}, start 100 and end 200, a commit on main
	 * at 150 passes and one at 250 fails. If start is greater than end, no commit can pass.
	 */
	private static Predicate<CommitDescriptor> composeCommitFilter(Set<String> branches, Long startTimestamp,
			Long endTimestamp) {
		Predicate<CommitDescriptor> commitFilter = commit -> true;
		if (!branches.isEmpty()) {
			commitFilter = commitFilter.and(commit -> commit.isOnAnyBranch(branches));
		}
		if (startTimestamp != null) {
			commitFilter = commitFilter.and(commit -> startTimestamp <= commit.getTimestamp());
		}
		if (endTimestamp != null) {
			commitFilter = commitFilter.and(commit -> commit.getTimestamp() <= endTimestamp);
		}
		return commitFilter;
	}

	private List<CommitDescriptor> getMatchingCommitsByAnalysisResult(
			Predicate<ExternalAnalysisCommitInfo> filter)
			throws StorageException {
		// Streams every commit info in the upload index and keeps the commit of each one that
		// passes the filter. The list can contain the same commit more than once.
		return openProjectIndex(ExternalAnalysisUploadIndex.class, null).streamCommitInfos().filter(filter::test)
				.map(CommitAssociatedObjectBase::getCommit).collect(Collectors.toList());
	}

	private List<CommitDescriptor> getMatchingCommitsByAnalysisStatus(Set<String> partitions,
			Predicate<CommitDescriptor> commitFilter) throws StorageException {
		// The lookup runs inside computeWithLock, so the partition names and their commit lists
		// are read within one locked access to the status index.
		return getProjectStorageSystem().openProjectIndex(ExternalAnalysisStatusIndex.class, null)
				.computeWithLock(lockedIndexAccess ->
						computeMatchingCommits(lockedIndexAccess, partitions, commitFilter));
	}

	private static @NonNull List<CommitDescriptor> computeMatchingCommits(
			ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess, Set<String> partitions,
			Predicate<CommitDescriptor> commitFilter) throws StorageException {
		// With no partitions requested, every partition name known to the status index is used.
		// Reassigning the parameter only affects this call.
		if (partitions.isEmpty()) {
			partitions = CollectionUtils.mapToSet(lockedIndexAccess.getPartitionInfos(),
					ExternalAnalysisPartitionInfo::getName);
		}

		List<CommitDescriptor> matchingCommits = new ArrayList<>();
		for (String partition : partitions) {
			// Only the list returned by getFirstList is filtered. A commit listed under several
			// partitions is added once per partition, and the caller's set union removes these
			// duplicates.
			List<CommitDescriptor> commits = lockedIndexAccess.getCommitsForPartition(partition).getFirstList();
			matchingCommits.addAll(CollectionUtils.filter(commits, commitFilter));
		}
		return matchingCommits;
	}

	private void deleteCommits(Collection<CommitDescriptor> commits) throws StorageException {
		// Every selected commit is added to the deletion index before the job is scheduled. A job
		// is scheduled even when the collection is empty.
		ExternalAnalysisDeletionIndex externalAnalysisDeletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		for (CommitDescriptor commit : commits) {
			externalAnalysisDeletionIndex.addCommit(commit);
		}
		// The job is tied to this service's internal and primary public ids and carries
		// DeleteExternalAnalysisResultsTrigger as its trigger class, with a fixed description.
		JobDescriptor deleteJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				DeleteExternalAnalysisResultsTrigger.class, null, "External data deletion triggered by user.");
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), deleteJob);
	}
}
