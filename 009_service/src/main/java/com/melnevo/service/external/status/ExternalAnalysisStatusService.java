package com.melnevo.service.external.status;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisCommitStatus;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/** Exposes endpoints to query the statuses of external analysis uploads. */
@Path("api/projects/{project}/external-analysis/status")
public class ExternalAnalysisStatusService extends ApiBase {

	/**
	 * Set of upload commits which are marked to be deleted. Used by
	 * {@link #getCommitStatusWithDeletion(CommitDescriptor, ExternalAnalysisShortStatusInfo)}.
	 */
	private Set<CommitDescriptor> commitsMarkedForDeletion;

	/** Returns the statuses of all partitions. */
	@GET
	@Path("partitions")
	@Operation(summary = "Get partitions",
			description = "Returns the list of external upload partitions in this project.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ExternalAnalysisPartitionInfo> getExternalAnalysisStatusPartitions() throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		return statusIndex.getPartitionInfos();
	}

	/**
	 * Returns the upload statuses for the specified partition.
	 */
	@GET
	@Path("partitions/{partition}")
	@Operation(summary = "Get uploads", description = "Returns the uploads for a given partition.",
			tags = "External Analysis")
	@RequiresProjectPermission({ EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.VIEW})
	public List<ExternalAnalysisCommitStatus> getExternalAnalysisStatusUploads(
			@PathParam("partition") String partition) throws StorageException {

		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		List<ExternalAnalysisCommitStatus> result = new ArrayList<>();

		// Entries come in the index's order; the result is reversed at the end, so callers see
		// them in the opposite order.
		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsForPartition = statusIndex.getCommitsForPartition(partition);
		// This must run before the status objects are built, because getCommitStatusWithDeletion
		// reads the field it fills. The field is per-instance state, so it only holds the set for
		// the partition most recently queried on this object.
		collectDeletionInfos(commitsForPartition.getFirstList());
		commitsForPartition.forEach((commit, status) -> result.add(getCommitStatusWithDeletion(commit, status)));

		return CollectionUtils.reverse(result);
	}

	/**
	 * Fills commitsMarkedForDeletion with those of the given commits that the deletion index
	 * reports as marked. Any previously collected set is replaced.
	 */
	private void collectDeletionInfos(List<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisDeletionIndex deletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		commitsMarkedForDeletion = deletionIndex.findCommitsMarkedForDeletion(commits);
	}

	private ExternalAnalysisCommitStatus getCommitStatusWithDeletion(
			CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		// A commit that is marked for deletion reports DELETING in place of its stored processing
		// status. Error flag, message, upload flag, timestamp and storage location are copied
		// unchanged.
		if(commitsMarkedForDeletion.contains(commit)) {
			return new ExternalAnalysisCommitStatus(
					commit, status.hasErrors(), status.getMessage(), EExternalAnalysisProcessingStatus.DELETING,
					status.isUpload(), status.getUploadTimestamp(), status.isStoredExternally()
			);
		}
		// Commits not marked for deletion keep the status exactly as stored.
		return new ExternalAnalysisCommitStatus(commit, status);
	}

	/** Returns the status details for an upload commit. */
	@GET
	@Path("commits/{commit}")
	@Operation(summary = "Get upload commit details", description = "Returns the details for a given upload commit.",
			tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ExternalAnalysisStatusInfo getUploadCommitDetails(@PathParam("commit") UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {
		// The commit is resolved before any index lookup, so the status and archive queries both
		// use the same concrete commit.
		CommitDescriptor commit = resolve(unresolvedCommit);
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		// An unknown commit yields 404 rather than an empty status.
		if (status == null) {
			throw new NotFoundException();
		}

		ExternalAnalysisReportArchiveIndex reportArchiveIndex = openProjectIndex(ExternalAnalysisReportArchiveIndex.class, null);
		List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = reportArchiveIndex.getReportArchiveInfos(commit);
		// A null list means no archives are recorded for this commit; the status is returned
		// without archive infos.
		if(reportArchiveInfos != null) {
			status.addReportArchiveInfos(reportArchiveInfos);
		}

		// The deletion step is appended last, after the archive infos, so it comes after any steps
		// the index already stored.
		addDeletionStepIfExists(status);
		return status;
	}

	/**
	 * Return all external analysis uploads for given partitions for the specified timeframe
	 * given with baseline and end parameters.
	 *
	 * @param startCommit partition start. If this equals <code>endCommit</code> only
	 *                    commits for this exact commit will be shown.
	 * @param endCommit   partition end
	 * @param partitions  list of partition names
	 * @return list of external analysis uploads in the given partitions
	 */
	@GET
	@Path("commit-infos")
	@Operation(summary = "Get all external analysis upload commits for the specified timeframe and partitions"
			, description = "Returns status infos for all external analysis upload commits in "
						+ "the given partitions which occurred in the given timeframe. The relevant commits are "
						+ "collected by going back from the given end commit through all of its predecessors until "
						+ "the given baseline timestamp is reached.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ListMap<String, ExternalAnalysisCommitStatus> getExternalAnalysisCommitInfos(
			@QueryParam("baseline") @Parameter(description = "Baseline commit. We only use this for the timestamp. Only upload commits after this timestamp will be considered.")
			UnresolvedCommitDescriptor startCommit,
			@QueryParam("end") @Parameter(description = "End commit. Only upload commits which are reachable via predecessors of this commit will be considered")
			UnresolvedCommitDescriptor endCommit,
			@QueryParam("partitions") @Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
			List<String> partitions,
			@QueryParam("all-partitions") @Parameter(description = "If this is true, all available test coverage partitions are considered.")
			boolean allPartitions) throws StorageException {

		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		// Only the timestamp of the baseline is used below. The end commit is kept whole because
		// the history walk starts from it.
		CommitDescriptor resolvedEndCommit = UnresolvedCommitDescriptorUtils.resolve(endCommit, this::getProjectStorageSystem);

		long resolvedStartTimestamp = UnresolvedCommitDescriptorUtils.resolve(startCommit, this::getProjectStorageSystem).getTimestamp();

		// We want to find uploads between startCommit/startTimestamp (exclusive)
		// and endCommit (inclusive). So on the timeline it would be (startTimestamp, end].
		// If the startTimestamp is equal to the end commit we cannot get a timeline
		// between both, so we adjust startTimestamp in that case.
		if (resolvedStartTimestamp == resolvedEndCommit.getTimestamp()) {
			// We're at the latest commit of the start baseline, i.e. the latest commit on the timeline
			if (resolvedStartTimestamp == Long.MAX_VALUE) {
				// We need to find the previous commit. We cannot get anything before endCommit.timestamp, because
				// commit ranges are [inclusive, exclusive). So we just reduce the start timestamp by one. But that's
				// only correct if the previous commit is equal to "current commit timestamp - 1". So we query for a
				// commit which resides at or before endCommit.timestamp - 1. In most cases that should find endCommit,
				// which means the start timestamp will be set exactly one commit before endCommit.
				// In cases where no such commit exists timestamp will be set to Long.MAX_VALUE as well, which encodes
				// an empty time range. Additionally, cases where the previous commit isn't endCommit.timestamp - 1
				// are also weeded out here as there would be no commit between endCommit and the found commit.
				Optional<CommitDescriptor> firstActualCommitBeforeOrAtEnd = commitDescriptorIndex
						.getFirstActualCommitBeforeOrAt(resolvedEndCommit, 1);
				// If no earlier commit is found, the start timestamp stays Long.MAX_VALUE, which
				// encodes an empty range.
				if (firstActualCommitBeforeOrAtEnd.isPresent()) {
					// Example: a found commit at timestamp 1000 gives a start of 999, so the
					// exclusive lower bound still admits that commit.
					resolvedStartTimestamp = firstActualCommitBeforeOrAtEnd.get().getTimestamp() - 1;
				}
			} else {
				// Example: start and end both at 5000 gives a start of 4999, so the range (4999,
				// 5000] contains the end commit itself.
				resolvedStartTimestamp = resolvedStartTimestamp - 1;
			}

		}
		// This walks back through the predecessors of the end commit until the start timestamp is
		// reached, so uploads on other branches are not included.
		List<ParentedCommitDescriptor> commitHistory = commitDescriptorIndex
				.getCommitHistory(resolvedEndCommit, resolvedStartTimestamp);
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		List<String> resolvedPartitions = partitions;
		// With all-partitions set, the explicit partition list is ignored and replaced by the
		// partitions known at the end commit.
		if (allPartitions) {
			MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class,
					HistoryAccessOption.readCommit(resolvedEndCommit));
			resolvedPartitions = methodLastTestedIndex.getPartitions();
		}

		return statusIndex.getExternalAnalysisUploadsPerPartition(resolvedPartitions, commitHistory);
	}

	/**
	 * This adds a DELETING step, stamped with the recorded deletion time, only if the commit is
	 * currently marked for deletion.
	 */
	private void addDeletionStepIfExists(ExternalAnalysisStatusInfo statusInfo) throws StorageException {
		ExternalAnalysisDeletionIndex deletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		boolean isCommitMarkedForDeletion = deletionIndex.isCommitMarkedForDeletion(statusInfo.getCommit());
		if (isCommitMarkedForDeletion) {
			statusInfo.addProcessingStep(new ExternalAnalysisProcessingStepInfo(
					EExternalAnalysisProcessingStatus.DELETING, false,
					deletionIndex.getDeletionTimeForCommit(statusInfo.getCommit())
			));
		}
	}

}
