/*
 * Value object describing one merge request from a hosting platform, written and read by Jackson
 * through the annotated fields and the @JsonCreator constructor. The shorter constructors fill
 * gaps with an empty user, empty user lists and empty pipeline info before delegating to the full
 * constructor. Two copy constructors swap in a new status or new pipeline info. Besides plain
 * equality, the class offers a narrower comparison for re-vote decisions, and it tells from its
 * status whether it stays in the merge request index.
 */
package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Information about a merge request in GitHub, GitLab, etc.
 */
@IndexValueClass
public class MergeRequest implements Serializable {

	/**
	 * Fixed version for Java serialization; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the numeric id and repository path returned by getId and getRepositoryPath; toString,
	 * equals and the re-vote comparison call it directly, so it must be non-null.
	 */
	@JsonProperty("identifier")
	public final MergeRequestIdentifier identifier;

	@JsonProperty("status")
	public final EMergeRequestStatus status;

	/** Title of the merge request. */
	@JsonProperty("title")
	public final String title;

	@JsonProperty("sourceBranch")
	public final String sourceBranch;

	/**
	 * Commit hash of the source branch head, taken from SourceBranchAndCommit.sourceCommitHash in
	 * the convenience constructors; a new value here makes the re-vote comparison return false.
	 */
	@JsonProperty("sourceHead")
	public final String sourceHead;

	@JsonProperty("targetBranch")
	public final String targetBranch;

	/** The url to the merge request page */
	@JsonProperty("url")
	public final String url;

	/**
	 * May be null; the test-only constructor also reuses this value as updatedAt.
	 */
	@JsonProperty("createdAt")
	public final @Nullable Long createdAt;

	/**
	 * Takes part in neither equals nor hashCode, so two instances that differ only in update time
	 * compare equal.
	 */
	@JsonProperty("updatedAt")
	public final @Nullable Long updatedAt;

	@JsonProperty("author")
	public final MergeRequestUser author;

	/**
	 * The user lists are stored as passed, without copying, and the copy constructors share the
	 * same list objects with the original.
	 */
	@JsonProperty("reviewers")
	public final List<MergeRequestUser> reviewers;

	@JsonProperty("assignees")
	public final List<MergeRequestUser> assignees;

	/**
	 * No constructor takes or copies this list, so every new instance, copies included, starts
	 * with its own empty mutable list.
	 */
	@JsonProperty("votingRelevantChangeTimestamps")
	public final List<Long> votingRelevantChangeTimestamps = new ArrayList<>();

	@JsonProperty("buildPipelineInfo")
	public final MergeRequestBuildPipelineInfo buildPipelineInfo;

	/**
	 * Only OPEN and MERGED stay in the index; any other status makes shouldBeRemovedFromIndex
	 * return true.
	 */
	private static final EnumSet<EMergeRequestStatus> STATES_STORED_IN_MERGE_REQUEST_INDEX = EnumSet.of(
			EMergeRequestStatus.OPEN,
			EMergeRequestStatus.MERGED);

	/** Constructor. */
	@JsonCreator
	public MergeRequest(
			@JsonProperty("identifier") MergeRequestIdentifier identifier,
			@JsonProperty("status") EMergeRequestStatus status,
			@JsonProperty("title") String title,
			@JsonProperty("sourceBranch") String sourceBranch,
			@JsonProperty("sourceHead") String sourceHead,
			@JsonProperty("targetBranch") String targetBranch,
			@JsonProperty("url") String url,
			@JsonProperty("createdAt") @Nullable Long createdAt,
			@JsonProperty("updatedAt") @Nullable Long updatedAt,
			@JsonProperty("author") MergeRequestUser author,
			@JsonProperty("assignees") List<MergeRequestUser> assignees,
			@JsonProperty("reviewers") List<MergeRequestUser> reviewers,
			@JsonProperty("buildPipelineInfo") MergeRequestBuildPipelineInfo buildPipelineInfo) {
		this.identifier = identifier;
		this.status = status;
		this.title = title;
		this.sourceBranch = sourceBranch;
		this.sourceHead = sourceHead;
		this.targetBranch = targetBranch;
		this.url = url;
		this.createdAt = createdAt;
		this.updatedAt = updatedAt;
		this.author = author;
		this.reviewers = reviewers;
		this.assignees = assignees;
		this.buildPipelineInfo = buildPipelineInfo;
	}

	public MergeRequest(MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title,
			MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit,
			String targetBranch,
			String url,
			@Nullable Long createdAt,
			@Nullable Long updatedAt,
			MergeRequestUser author,
			List<MergeRequestUser> assignees,
			List<MergeRequestUser> reviewers,
			MergeRequestBuildPipelineInfo buildPipelineInfo) {
		// Unpacks the source pair into branch name and head commit hash and delegates with all
		// other values unchanged.
		this(identifier, status, title, sourceBranchAndCommit.sourceBranchName(),
				sourceBranchAndCommit.sourceCommitHash(),
				targetBranch, url, createdAt, updatedAt, author, assignees, reviewers, buildPipelineInfo);
	}

	/**
	 * Constructor for merge requests without author, assignee, reviewer and
	 * build pipeline information.
	 */
	public MergeRequest(MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title,
			MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit,
			String targetBranch,
			String url,
			@Nullable Long createdAt,
			@Nullable Long updatedAt) {
		// Missing data becomes an empty MergeRequestUser, two empty lists and empty pipeline info,
		// so these fields are not null when built this way.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch, url, createdAt, updatedAt,
				new MergeRequestUser(),
				CollectionUtils.emptyList(), CollectionUtils.emptyList(), MergeRequestBuildPipelineInfo.empty());
	}

	@TestOnly
	public MergeRequest(MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title,
			MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit,
			String targetBranch,
			String url,
			@Nullable Long createdAt) {
		// updatedAt is set to the same value as createdAt.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch, url, createdAt, createdAt,
				new MergeRequestUser(),
				CollectionUtils.emptyList(), CollectionUtils.emptyList(), MergeRequestBuildPipelineInfo.empty());
	}

	public MergeRequest(MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title,
			MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit,
			String targetBranch,
			String url,
			@Nullable Long createdAt,
			@Nullable Long updatedAt,
			MergeRequestUser author,
			List<MergeRequestUser> assignees,
			List<MergeRequestUser> reviewers) {
		// Only the pipeline info is defaulted, to the empty value.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch, url, createdAt, updatedAt, author,
				assignees, reviewers, MergeRequestBuildPipelineInfo.empty());
	}

	@TestOnly
	public MergeRequest(MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title,
			MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit,
			String targetBranch,
			String url,
			@Nullable Long createdAt,
			@Nullable Long updatedAt,
			MergeRequestUser author) {
		// Keeps the given author but sets no assignees, reviewers or pipeline jobs and patterns.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch, url, createdAt, updatedAt, author,
				CollectionUtils.emptyList(), CollectionUtils.emptyList(), MergeRequestBuildPipelineInfo.empty());
	}

	/**
	 * Copy with a replaced status; every other field refers to the same objects as in other.
	 */
	@VisibleForTesting
	/* package */ MergeRequest(MergeRequest other, EMergeRequestStatus status) {
		this.identifier = other.identifier;
		this.title = other.title;
		this.sourceBranch = other.sourceBranch;
		this.sourceHead = other.sourceHead;
		this.targetBranch = other.targetBranch;
		this.url = other.url;
		this.createdAt = other.createdAt;
		this.updatedAt = other.updatedAt;
		this.status = status;
		this.buildPipelineInfo = other.buildPipelineInfo;
		this.author = other.author;
		this.reviewers = other.reviewers;
		this.assignees = other.assignees;
	}

	/**
	 * Copy that keeps status and all other fields but replaces the pipeline info, which feeds both
	 * equals and the re-vote comparison.
	 */
	@VisibleForTesting
	public MergeRequest(MergeRequest other, MergeRequestBuildPipelineInfo buildPipelineInfo) {
		this.identifier = other.identifier;
		this.title = other.title;
		this.sourceBranch = other.sourceBranch;
		this.sourceHead = other.sourceHead;
		this.targetBranch = other.targetBranch;
		this.url = other.url;
		this.createdAt = other.createdAt;
		this.updatedAt = other.updatedAt;
		this.status = other.status;
		this.author = other.author;
		this.reviewers = other.reviewers;
		this.assignees = other.assignees;
		this.buildPipelineInfo = buildPipelineInfo;
	}

	public long getId() {
		return identifier.id();
	}

	/** Returns the title of the merge request. */
	public String getTitle() {
		return title;
	}

	public String getSourceBranch() {
		return sourceBranch;
	}

	public String getTargetBranch() {
		return targetBranch;
	}

	public String getRepositoryPath() {
		return identifier.repositoryPath();
	}

	/** Returns the url to the merge request. */
	public String getUrl() {
		return url;
	}

	public @Nullable Long getCreatedAt() {
		return createdAt;
	}

	public MergeRequestUser getAuthor() {
		return author;
	}

	public List<MergeRequestUser> getAssignees() {
		return assignees;
	}

	public List<MergeRequestUser> getReviewers() {
		return reviewers;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return identifier.toString();
	}

	/** Indicates whether the merge request should be removed from the index */
	public boolean shouldBeRemovedFromIndex() {
		return !STATES_STORED_IN_MERGE_REQUEST_INDEX.contains(status);
	}

	/** Indicates whether the merge request is open */
	public boolean isOpen() {
		return EMergeRequestStatus.OPEN == status;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object mergeRequestObject) {
		if (this == mergeRequestObject) {
			return true;
		}
		// Requires the exact same class, so an instance of a subclass never equals a MergeRequest.
		if (mergeRequestObject == null || getClass() != mergeRequestObject.getClass()) {
			return false;
		}
		MergeRequest mergeRequest = (MergeRequest) mergeRequestObject;
		// Compares every field except updatedAt and votingRelevantChangeTimestamps.
		return
				identifier.equals(mergeRequest.identifier)
						&& status == mergeRequest.status &&
						Objects.equals(title, mergeRequest.title)
						&& Objects.equals(sourceHead, mergeRequest.sourceHead)
						&& Objects.equals(sourceBranch, mergeRequest.sourceBranch)
						&& Objects.equals(targetBranch, mergeRequest.targetBranch)
						&& Objects.equals(url, mergeRequest.url)
						&& Objects.equals(createdAt, mergeRequest.createdAt)
						&& Objects.equals(buildPipelineInfo, mergeRequest.buildPipelineInfo)
						&& Objects.equals(author, mergeRequest.author)
						&& Objects.equals(assignees, mergeRequest.assignees)
						&& Objects.equals(reviewers, mergeRequest.reviewers);
	}

	/**
	 * Instead of {@link #equals(Object)} this additional comparison is needed to decide if a re-vote is needed because
	 * of a MR change. Only the identifier, source and target branch, source head, creation time and build pipeline info
	 * are relevant for a re-vote.
	 */
	public boolean compareToCheckIfRevoteNeeded(@NonNull MergeRequest mergeRequest) {
		if (this == mergeRequest) {
			return true;
		}

		// Status, title, url, users and updatedAt are ignored. Renaming the merge request or
		// changing reviewers gives true, while a push that changes sourceHead or a change in
		// pipeline jobs gives false. The branch names and sourceHead are compared with equals on
		// this side, so they must be non-null here.
		return identifier.equals(mergeRequest.identifier)
				&& sourceBranch.equals(mergeRequest.sourceBranch)
				&& sourceHead.equals(mergeRequest.sourceHead)
				&& targetBranch.equals(mergeRequest.targetBranch)
				&& Objects.equals(createdAt, mergeRequest.createdAt)
				&& Objects.equals(buildPipelineInfo, mergeRequest.buildPipelineInfo);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes a subset of the fields equals compares (author is left out), so equal instances
		// still hash alike.
		return Objects.hash(identifier, status, title, sourceBranch, sourceHead, targetBranch, url, createdAt,
				buildPipelineInfo, assignees, reviewers);
	}
}
