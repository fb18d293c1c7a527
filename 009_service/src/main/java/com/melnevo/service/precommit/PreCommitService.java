package com.melnevo.service.precommit;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Every endpoint is scoped to one project taken from the path.
 */
@Path("api/projects/{project}/pre-commit")
public class PreCommitService extends PreCommitServiceBase implements IPreCommitServiceApi {

	/** Returns the finding delta of the legacy pre-commit analysis of the current user. */
	@Override
	public FindingDelta pollPreCommitResults() throws StorageException {
		// The branch name depends only on the user name, so each user has one legacy pre-commit
		// branch and a new upload replaces the previous one.
		String preCommitBranchName = PreCommitUtils.PRECOMMIT_BRANCH_PREFIX + getUser().getUsername();
		return getPreCommitResult(preCommitBranchName);
	}

	/** Triggers an analysis for a pre-commit upload. */
	@Override
	public Response processPreCommit(UnresolvedCommitDescriptor unresolvedBaseCommit, PreCommitUploadData uploadData,
			boolean handleFilePathsCaseInsensitive) throws StorageException {
		// The upload is analyzed against the resolved parent, which for a head commit may fall
		// back to an older, already analyzed commit.
		ParentedCommitDescriptor parentCommit = getParentCommit(resolve(unresolvedBaseCommit));

		// Throws before anything is deleted or stored if the upload exceeds the server limits,
		// leaving the previous pre-commit branch intact.
		putPreCommitData(parentCommit, uploadData, handleFilePathsCaseInsensitive);

		String preCommitBranchName = PreCommitUtils.PRECOMMIT_BRANCH_PREFIX + getUser().getUsername();

		// Replies 202 Accepted with the branch name as plain text, since the analysis runs
		// asynchronously and results are fetched later by polling.
		return Response.accepted(preCommitBranchName).type(MediaType.TEXT_PLAIN_TYPE).build();
	}

	private FindingDelta getPreCommitResult(String preCommitBranchName) throws StorageException {
		Optional<? extends CommitDescriptor> commit = getPreCommitIfAnalyzed(preCommitBranchName);
		if (commit.isEmpty()) {
			// Polling clients get 404 until the analysis is live, and retry on that status.
			throw new NotFoundException("Analysis is not finished yet!");
		}
		// Null history option opens the index with its default access.
		FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
		FindingChurnList churn = churnListIndex.getEntry(commit.get());
		// A missing churn entry is turned into an empty delta rather than an error.
		return convertToDelta(churn);
	}

	/**
	 * If the analysis for an uploaded pre-commit has finished, this method returns the analyzed
	 * commit, else returns an empty Optional.
	 */
	private Optional<? extends CommitDescriptor> getPreCommitIfAnalyzed(String preCommitBranchName)
			throws StorageException {
		BranchAnalysisStateIndex analysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(preCommitBranchName);
		// Only a branch in live analysis counts as finished; any earlier state, or no state yet,
		// means results are not available.
		if (analysisState == null || analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			return Optional.empty();
		}
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHead(preCommitBranchName));
		PreCommitUploadCommit preCommit = stagingIndex.getCommitInfo();
		// Comparing timestamps ties the live state to this exact upload, so a branch still live
		// from an older upload does not return stale results for a newer one.
		if (preCommit != null && preCommit.getCommit().getTimestamp() == analysisState.getTimestamp()) {
			return Optional.of(preCommit.getCommit());
		} else {
			return Optional.empty();
		}
	}

	private static FindingDelta convertToDelta(FindingChurnList findingChurn) {
		if (findingChurn == null) {
			// No churn entry means the upload produced no finding changes, reported as three empty
			// lists.
			return FindingDelta.create(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}

		return FindingDelta
				.create(findingChurn.getAddedFindings(), findingChurn.getFindingsInChangedCode(),
						findingChurn.getRemovedFindings());
	}

	private void putPreCommitData(ParentedCommitDescriptor parentCommit, PreCommitUploadData uploadData,
			boolean handleFilePathsCaseInsensitive) throws StorageException {
		List<PreCommit3Result.PreCommit3ErrorDetail> limitViolations = PreCommitLimitsChecker.getLimitViolations(
				getUser().getUsername(), serviceInfo.getPrimaryPublicId(), uploadData,
				serviceInfo.getGlobalStorageSystem());

		// All violations are reported at once, one "* " bulleted line each, with status 413.
		if (!limitViolations.isEmpty()) {
			List<String> limitViolationMessages = CollectionUtils
					.map(limitViolations, detail -> detail.message);
			String violations = StringUtils
					.prefixLines(StringUtils.concat(limitViolationMessages, StringUtils.LINE_SEPARATOR), "* ", true);
			throw new WebApplicationException(violations, Response.Status.REQUEST_ENTITY_TOO_LARGE);
		}

		prepareDataAndScheduleAnalysis(parentCommit, uploadData, handleFilePathsCaseInsensitive);
	}

	private void prepareDataAndScheduleAnalysis(ParentedCommitDescriptor parentCommit,
			PreCommitUploadData uploadData, boolean handleFilePathsCaseInsensitive) throws StorageException {
		// Clears the user's old pre-commit branch first so the new upload starts from its parent,
		// not from earlier uploaded changes.
		performRollback();

		PreCommitUploadCommit uploadCommit = determineChangedFilesAndBuildUploadCommit(uploadData,
				parentCommit, PreCommitUtils.PRECOMMIT_BRANCH_PREFIX + getUser().getUsername(), parentCommit,
				handleFilePathsCaseInsensitive);

		storePreCommitDataAndSchedulePreCommitUploadChangeRetriever(uploadCommit);
	}

	/** Resets the pre-commit branch to it's initial state. */
	private void performRollback() throws StorageException {
		String preCommitBranch = PreCommitUtils.PRECOMMIT_BRANCH_PREFIX + getUser().getUsername();
		deletePreCommitBranch(preCommitBranch);
	}

	private ParentedCommitDescriptor getParentCommit(CommitDescriptor uploadedParent) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<CommitDescriptor> actualParent = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(uploadedParent, 0);
		return pickFirstFinishedCommit(
				commitDescriptorIndex
						.getCommit(actualParent.orElseThrow(() -> new BadRequestException(
								"Could not find commit in Melnevo for given parent : " + uploadedParent))),
				uploadedParent, commitDescriptorIndex);
	}

	/**
	 * If the pre-commit is relative to the latest commit on a branch, we cannot easily include the changes that are
	 * relative to commits that have not yet been analyzed (perhaps because those commits contain code that could not be
	 * finished compiling by the scanscheduler). In this case, we pick the first relevant commit that actually has
	 * analysis results persisted.
	 * <p>
	 * If the head commit itself is not yet analyzed, we thereby lead to a double analysis of the former changes in the
	 * group of the head revision, as both the first analysed commit and the pre-commit will have the head revision in
	 * their group.
	 */
	private ParentedCommitDescriptor pickFirstFinishedCommit(ParentedCommitDescriptor commit,
			CommitDescriptor uploadedParent, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Only head-relative uploads fall back to an analyzed commit; an explicit parent is used
		// as given even if still in progress.
		if (!uploadedParent.isHeadCommit()) {
			return commit;
		}
		return pickFirstFinishedCommit(commit, commitDescriptorIndex);
	}

}
