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
 * Models a {@link MergeRequest} as per our API
 * including {@link #sourceBranch}, {@link #targetBranch}, {@link MergeRequestUser}, assignees, and the most recent
 * version of the merge request.
 */
@IndexValueClass
public class MergeRequest implements Serializable {

	/**
	 * Values are stored serialized in the index, so changing this breaks reading entries written
	 * before the change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Identifying information of the MergeRequest
	 */
	@JsonProperty("identifier")
	public final MergeRequestIdentifier identifier;

	/**
	 * Status of the request i.e. opened (active), declined/cancelled (inactive), merged
	 */
	@JsonProperty("status")
	public final EMergeRequestStatus status;

	/**
	 * Custom descriptive name.
	 */
	@JsonProperty("title")
	public final String title;

	/**
	 * Source branch from where the code is getting pulled from
	 */
	@JsonProperty("sourceBranch")
	public final String sourceBranch;

	/**
	 * HEAD of source branch
	 */
	@JsonProperty("sourceHead")
	public final String sourceHead;

	/**
	 * Target branch to where the code is pushed to
	 */
	@JsonProperty("targetBranch")
	public final String targetBranch;

	/**
	 * Link to the original request page
	 */
	@JsonProperty("url")
	public final String url;

	/**
	 * When the object was first created
	 */
	@JsonProperty("createdAt")
	public final @Nullable Long createdAt;

	/**
	 * Timestamp of last update
	 */
	@JsonProperty("updatedAt")
	public final @Nullable Long updatedAt;

	/**
	 * Information about the merge request author
	 */
	@JsonProperty("author")
	public final MergeRequestUser author;

	/**
	 * Users asked to review the request. The list reference is stored as given, not copied.
	 */
	@JsonProperty("reviewers")
	public final List<MergeRequestUser> reviewers;

	/**
	 * information about assigned users for the request
	 */
	@JsonProperty("assignees")
	public final List<MergeRequestUser> assignees;

	/**
	 * Voting relevant changes with the timestamp of when the change happened
	 */
	@JsonProperty("votingRelevantChangeTimestamps")
	public final List<Long> votingRelevantChangeTimestamps = new ArrayList<>();

	/**
	 * Infos on the builds
	 */
	@JsonProperty("buildPipelineInfo")
	public final MergeRequestBuildPipelineInfo buildPipelineInfo;

	/**
	 * States of merge requests that are kept in the merge request index. Merge requests in any other state
	 * should be removed from the index.
	 */
	private static final EnumSet<EMergeRequestStatus> STATES_STORED_IN_MERGE_REQUEST_INDEX = EnumSet.of(EMergeRequestStatus.OPEN,
			EMergeRequestStatus.MERGED);

	/**
	 * Jackson entry point. Note that assignees come before reviewers in the parameter order, while
	 * the fields are assigned in the opposite order.
	 */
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

	/**
	 * Splits the provider's branch-and-commit pair into sourceBranch and sourceHead.
	 */
	public MergeRequest(
			MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title, MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch,
			String url,
			@Nullable Long createdAt,
			@Nullable Long updatedAt,
			MergeRequestUser author,
			List<MergeRequestUser> assignees, List<MergeRequestUser> reviewers, MergeRequestBuildPipelineInfo buildPipelineInfo) {
		this(identifier, status, title, sourceBranchAndCommit.sourceBranchName(), sourceBranchAndCommit.sourceCommitHash(), targetBranch,
				url, createdAt, updatedAt, author, assignees, reviewers, buildPipelineInfo);
	}

	public MergeRequest(
			MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title, MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch,
			String url,
			@Nullable Long createdAt,
			@Nullable Long updatedAt) {
		// Fills in an empty author, no assignees or reviewers, and pipeline info built with false
		// and no entries. These defaults let callers that lack user or build data still create a
		// request.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch,
				url, createdAt, updatedAt, new MergeRequestUser(),
				CollectionUtils.emptyList(), CollectionUtils.emptyList(), new MergeRequestBuildPipelineInfo(false, CollectionUtils.emptyList()));
	}

	@TestOnly
	public MergeRequest(
			MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title, MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch,
			String url,
			@Nullable Long created) {
		// The single timestamp is used as both createdAt and updatedAt.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch,
				url, created, created, new MergeRequestUser(),
				CollectionUtils.emptyList(), CollectionUtils.emptyList(), new MergeRequestBuildPipelineInfo(false, CollectionUtils.emptyList()));
	}

	public MergeRequest(
			MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title, MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch,
			String url,
			@Nullable Long created,
			@Nullable Long updated,
			MergeRequestUser author,
			List<MergeRequestUser> assignees, List<MergeRequestUser> reviewers) {
		// Same as the full constructor, but with the default empty pipeline info.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch,
				url, created, updated, author, assignees, reviewers, new MergeRequestBuildPipelineInfo(false, CollectionUtils.emptyList()));
	}

	@TestOnly
	public MergeRequest(
			MergeRequestIdentifier identifier,
			EMergeRequestStatus status,
			String title, MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch,
			String url,
			@Nullable Long created,
			@Nullable Long updated, MergeRequestUser author) {
		// Same defaults as above for assignees, reviewers and pipeline info, but with an explicit
		// author.
		this(identifier, status, title, sourceBranchAndCommit, targetBranch,
				url, created, updated, author, CollectionUtils.emptyList(), CollectionUtils.emptyList(), new MergeRequestBuildPipelineInfo(false, CollectionUtils.emptyList()));
	}

	/**
	 * Copies every field except status. The lists and the pipeline info are shared with other, not
	 * copied.
	 */
	@VisibleForTesting
	MergeRequest(MergeRequest other, EMergeRequestStatus status) {
		// The voting timestamps are not carried over from other, so the copy starts with an empty
		// list.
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
	 * Copies every field except buildPipelineInfo, sharing the list references with other. The
	 * voting timestamps start empty here too.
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

	/**
	 * @return id of the request
	 */
	public long getId() {
		// The id alone may not be unique across repositories. The full identifier also carries the
		// repository path.
		return identifier.id();
	}

	/**
	 * @return title of the Merge Request
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return name of the source branch
	 */
	public String getSourceBranch() {
		return sourceBranch;
	}

	/**
	 * @return name of the target branch
	 */
	public String getTargetBranch() {
		return targetBranch;
	}

	/**
	 * @return repositoryPath of Git/SVN repository, on which this MR was opened
	 */
	public String getRepositoryPath() {
		return identifier.repositoryPath();
	}

	/**
	 * @return url link to merge request
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return timestamp when the object was created
	 */
	public @Nullable Long getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return merge request user who created the request
	 */
	public MergeRequestUser getAuthor() {
		return author;
	}

	/**
	 * @return list of the assigned users
	 */
	public List<MergeRequestUser> getAssignees() {
		return assignees;
	}

	/**
	 * @return list of the reviewers
	 */
	public List<MergeRequestUser> getReviewers() {
		return reviewers;
	}

	/**
	 * Pretty printing, see {@link MergeRequestIdentifier#toString()}.
	 */
	@Override
	public String toString() {
		// Prints only the identifier, so two requests with different states print the same.
		return identifier.toString();
	}

	/**
	 * @return True, if this MR is no longer relevant, meaning the MR will be deleted.
	 */
	public boolean shouldBeRemovedFromIndex() {
		// Only OPEN and MERGED requests stay in the index. Every other status means removal, and
		// so does a null status, because EnumSet.contains(null) is false.
		return !STATES_STORED_IN_MERGE_REQUEST_INDEX.contains(status);
	}

	/**
	 * @return whether the merge request is in review
	 */
	public boolean isOpen() {
		// Checks OPEN only, so a MERGED request is kept in the index but is not open.
		return EMergeRequestStatus.OPEN == status;
	}

	@Override
	public boolean equals(Object mergeRequestObject) {
		if (this == mergeRequestObject) {
			return true;
		}
		if (mergeRequestObject == null || getClass() != mergeRequestObject.getClass()) {
			return false;
		}
		MergeRequest mergeRequest = (MergeRequest) mergeRequestObject;
		// Compares every field except updatedAt and votingRelevantChangeTimestamps. Two snapshots
		// that differ only in update time are therefore equal. The identifier must be non-null
		// here, while the other fields may be null.
		return identifier.equals(mergeRequest.identifier) && status == mergeRequest.status && Objects.equals(title, mergeRequest.title) && Objects.equals(sourceHead, mergeRequest.sourceHead) && Objects.equals(sourceBranch, mergeRequest.sourceBranch) && Objects.equals(targetBranch, mergeRequest.targetBranch) && Objects.equals(url, mergeRequest.url) && Objects.equals(createdAt, mergeRequest.createdAt) && Objects.equals(buildPipelineInfo, mergeRequest.buildPipelineInfo) && Objects.equals(author, mergeRequest.author) && Objects.equals(assignees, mergeRequest.assignees) && Objects.equals(reviewers, mergeRequest.reviewers);
	}

	@SuppressWarnings("BooleanExpressionComplexity")
	public boolean compareToCheckIfRevoteNeeded(@NonNull MergeRequest mergeRequest) {
		if (this == mergeRequest) {
			return true;
		}
		return identifier.equals(mergeRequest.identifier) && sourceBranch.equals(mergeRequest.sourceBranch) && sourceHead.equals(mergeRequest.sourceHead) && targetBranch.equals(mergeRequest.targetBranch) && Objects.equals(createdAt, mergeRequest.createdAt) && Objects.equals(buildPipelineInfo, mergeRequest.buildPipelineInfo);
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields that equals compares (author is left out), so equal
		// objects still get equal hashes. Keep any field added here also in equals.
		return Objects.hash(identifier, status, title, sourceBranch, sourceHead, targetBranch, url, createdAt, buildPipelineInfo, assignees, reviewers);
	}
}
