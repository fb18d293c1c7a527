/*
 * Bundles the indexes and settings needed to write resolution-reason texts, opened once from
 * project and global storage so a provider can reuse them for many findings. The constructor is
 * private, so the static create method is the only way to build an instance. It opens the
 * tracked-findings index pinned to the given commit, the repository log index with a null history
 * option, and the blacklist index at the head of the commit's branch. Fields are public and final,
 * and readers use them directly.
 */
package com.melnevo.index.merge_request.comments;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The parameters required to generate a resolution reason.
 */
public class ReviewCommentResolutionReasonParameters {

	public final TrackedFindingsByIdIndex trackedFindingsByIdIndex;
	public final RepositoryLogIndex logIndex;
	public final FindingBlacklistIndex findingBlacklistIndex;
	public final PublicProjectId publicProjectId;
	public final String baseUrl;
	public final UserAliasLookup userAliasLookup;

	private ReviewCommentResolutionReasonParameters(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			RepositoryLogIndex logIndex, FindingBlacklistIndex findingBlacklistIndex, PublicProjectId publicProjectId,
			String baseUrl, UserAliasLookup userAliasLookup) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.logIndex = logIndex;
		this.findingBlacklistIndex = findingBlacklistIndex;
		this.publicProjectId = publicProjectId;
		this.baseUrl = baseUrl;
		this.userAliasLookup = userAliasLookup;
	}

	/**
	 * Creates a new {@link ReviewCommentResolutionReasonParameters}.
	 */
	public static ReviewCommentResolutionReasonParameters create(String baseUrl, PublicProjectId projectId,
			CommitDescriptor commit, ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException {

		// Findings are read as of the given commit, so a finding's state and death commit reflect
		// that commit.
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = projectStorageSystem.openProjectIndex(
				TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readCommit(commit));
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(globalStorageSystem);
		// Unlike the other two indexes, the log index is opened with a null history option.
		RepositoryLogIndex logIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class,
				null);
		// Blacklist entries are read at the head of the commit's branch, not at the commit itself,
		// so the two indexes can describe different points in history.
		FindingBlacklistIndex findingBlacklistIndex = projectStorageSystem.openProjectIndex(
				FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(commit.getBranchName()));

		// The project id and base URL are stored as given and are only used later to build commit
		// links.
		return new ReviewCommentResolutionReasonParameters(trackedFindingsByIdIndex, logIndex,
				findingBlacklistIndex, projectId, baseUrl, userAliasLookup);
	}

}
