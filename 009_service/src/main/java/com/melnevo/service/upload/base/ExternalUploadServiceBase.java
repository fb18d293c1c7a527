package com.melnevo.service.upload.base;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.external.input.RejectOldUploadsOption;

import jakarta.ws.rs.BadRequestException;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Base class which provides commonly used methods for external services.
 */
public abstract class ExternalUploadServiceBase<S extends ExternalUploadServiceQueryOptions> extends ApiBase {

	protected static final Logger LOGGER = LogManager.getLogger();

	public static final String REVISION_NOT_FOUND_ERROR = "Revision provided in the query parameter could not be found.";
	public static final String TIMESTAMP_TOO_OLD_ERROR =
			"Upload was rejected, because it refers to a timestamp too far back in time.";

	public static final String UPLOADED_FILE_PARAMETER_NAME = "file";

	public static final String SESSION_PARAMETER_DESCRIPTION = "If session ID is provided, the results will be "
			+ "appended to the given session instead of creating a new "
			+ "session. Use \"" + "auto-create" + "\""
			+ " in place of session ID to create a new session, perform upload and commit session in one step.";


	/**
	 * Resolves the commit for the given queryOptions. First resolves the revision if necessary and afterwards checks if
	 * the branch exists. Throws a {@link BadRequestException} if the upload is too old.
	 */
	protected CommitDescriptor getUploadCommit(S queryOptions) throws BadRequestException, StorageException {
		// The revision is resolved first, so later checks see a concrete branch and timestamp even
		// when only a revision was given.
		CommitDescriptor resolvedCommit = RevisionResolver.resolveRevisionOrCommit(
				queryOptions.getCommitAndRevision(),
				getUser().getUsername(),
				serviceInfo.getInternalId(),
				getIndexLayer()
		);
		// An unknown branch only logs a warning, so uploads to branches that are not yet known
		// still go through.
		checkBranchExists(resolvedCommit.getBranchName());

		if (shouldRejectUpload(resolvedCommit)) {
			throw getUploadRejectedException();
		}

		return resolvedCommit;
	}

	/**
	 * Logs a warning if the branch name does not exist, but doesn't throw an exception, so that the user can realize
	 * that something might have gone wrong.
	 */
	private void checkBranchExists(String branchName) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex.getRepositoryStatus();
		// The default branch is checked separately because it need not appear in the branch name
		// list.
		if (!branchName.equals(repositoryStatus.getDefaultBranchName()) && !repositoryStatus.getBranchNames()
				.contains(branchName)) {
			LOGGER.warn("Branch " + branchName + " does not exist in Melnevo.");
		}
	}

	protected boolean shouldRejectUpload(CommitDescriptor commit) throws StorageException {
		RejectOldUploadsOption rejectOldUploadsOption = getRejectOldUploadsOption();
		// With no max-age option configured, uploads of any age are accepted.
		if (rejectOldUploadsOption == null) {
			return false;
		}

		// With a max of 30 days, a commit older than now minus 30 days is rejected; an option
		// without a day count falls back to the epoch, so nothing is rejected.
		long lowestAllowedTimestamp = rejectOldUploadsOption.getMaxUploadDays().map(Duration::ofDays)
				.map(duration -> DateTimeUtils.now().minus(duration)).orElse(Instant.EPOCH).toEpochMilli();

		return commit.getTimestamp() < lowestAllowedTimestamp;
	}

	protected BadRequestException getUploadRejectedException() throws StorageException {
		// Only call this after shouldRejectUpload returned true; requireNonNull throws if the
		// option has been removed in the meantime.
		return new BadRequestException("Rejecting upload, because it refers to a timestamp too far back in time "
				+ "(Max allowed days: " + Objects.requireNonNull(getRejectOldUploadsOption())
				.getMaxUploadDays()
				.map(Object::toString)
				.orElse("n/a") + "). The allowed value for the maximum upload age can be changed in the project options"
				+ " in the section 'External Uploads'.");
	}

	private @Nullable RejectOldUploadsOption getRejectOldUploadsOption() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		// The option is read from this project's option index, keyed by "upload.max-age".
		return projectOptionRegistry.getOption("<p>", "upload.max-age", null,
				RejectOldUploadsOption.class, projectOptionIndex);
	}


	/**
	 * Returns the commits on the branch of the given commit whose timestamps are newer than the given commit.
	 */
	protected static List<CommitDescriptor> collectCommitsNewerThanCommit(
			CommitLayeringBranchingLayer branchingLayer, CommitDescriptor commit
	) throws StorageException {
		// Strictly newer only: a commit with the same timestamp as the given commit is excluded.
		return CollectionUtils.filterAndMap(
				branchingLayer.getAllTimestampsForBranch(commit.getBranchName()),
				timestamp -> timestamp > commit.getTimestamp(),
				timestamp -> new CommitDescriptor(commit.getBranchName(), timestamp)
		);
	}

	/**
	 * Removes the first rolled back commit and value if that commit is the upload commit, so that the upload itself
	 * is not rolled back when it is applied again.
	 */
	protected static <T> void updateRollbackedEntriesForReplay(
			CommitDescriptor uploadCommit, List<CommitDescriptor> rollbackedCommits, List<T> rollbackedValues
	) {
		// The two lists are parallel, so both lose their first element together to stay aligned by
		// index.
		if (ExternalUploadServiceBase.firstCommitKeyIsUploadCommit(uploadCommit, rollbackedCommits)) {
			rollbackedCommits.remove(0);
			rollbackedValues.remove(0);
		}
	}

	/**
	 * Returns whether the first of the given commits is equal to the given upload commit, which means that the
	 * external upload updates existing data.
	 */
	protected static boolean firstCommitKeyIsUploadCommit(
			CommitDescriptor uploadCommit, List<CommitDescriptor> commits
	) {
		// Empty lists yield false, so callers may pass an empty rollback list.
		return !commits.isEmpty() && commits.get(0).equals(uploadCommit);
	}

	/**
	 * Returns the proposed commit adjusted against the external result branching layer.
	 *
	 * @param useCodeCommitOffset whether the code commit offset should be used for the adjustment
	 */
	protected CommitDescriptor getCorrectedCommit(CommitDescriptor proposedCommit, boolean useCodeCommitOffset)
			throws StorageException {
		return ExternalUploadUtils.getAdjustedCommit(proposedCommit, openExternalResultBranchingLayer(),
				useCodeCommitOffset);
	}

	protected abstract IStore openExternalResultRawStore() throws StorageException;

	protected CommitLayeringBranchingLayer openExternalResultBranchingLayer() throws StorageException {
		// A new branching layer is built over the raw store on every call; nothing is cached.
		return new CommitLayeringBranchingLayer(openExternalResultRawStore(), new PlainCommitLayeringDataLayout());
	}
}
