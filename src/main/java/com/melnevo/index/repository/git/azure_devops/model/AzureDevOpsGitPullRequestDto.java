package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A pull request as returned by the Azure DevOps Git API: its id, status, title, description, source and target
 * refs, creation date and the commit that was last merged from the source branch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevOpsGitPullRequestDto {

	/** Status of a pull request that is still open. */
	private static final String STATUS_ACTIVE = "active";

	/** Status of a pull request that was merged. */
	private static final String STATUS_COMPLETED = "completed";

	@JsonProperty("pullRequestId")
	private int pullRequestId;

	@JsonProperty("status")
	private String status;

	@JsonProperty("title")
	private String title;

	@JsonProperty("description")
	private @Nullable String description;

	@JsonProperty("sourceRefName")
	private String sourceRefName;

	@JsonProperty("targetRefName")
	private String targetRefName;

	@JsonProperty("creationDate")
	private String creationDate;

	@JsonProperty("lastMergeSourceCommit")
	private @Nullable AzureDevOpsGitCommitDto lastMergeSourceCommit;

	/** The id of the pull request within its repository. */
	public int getId() {
		return pullRequestId;
	}

	/** Whether the pull request is still open. */
	public boolean isActive() {
		return STATUS_ACTIVE.equalsIgnoreCase(status);
	}

	/** Whether the pull request was merged. */
	public boolean isCompleted() {
		return STATUS_COMPLETED.equalsIgnoreCase(status);
	}

	/** The title of the pull request. */
	public String getTitle() {
		return title;
	}

	/** The description of the pull request; Azure DevOps leaves it out when it is empty. */
	public @Nullable String getDescription() {
		return description;
	}

	/** The full ref name of the source branch, e.g. {@code refs/heads/feature}. */
	public String getSourceBranch() {
		return sourceRefName;
	}

	/** The full ref name of the target branch, e.g. {@code refs/heads/main}. */
	public String getTargetBranch() {
		return targetRefName;
	}

	/** The ISO-8601 creation date of the pull request. */
	public String getCreationDate() {
		return creationDate;
	}

	/** The id of the commit last merged from the source branch, or {@code null} if none is reported. */
	public @Nullable String getLastMergeSourceCommitId() {
		if (lastMergeSourceCommit == null) {
			return null;
		}
		return lastMergeSourceCommit.getCommitId();
	}

	/**
	 * The ISO-8601 committer date of the commit last merged from the source branch, or {@code null} if the response
	 * holds no such commit or committer.
	 */
	public @Nullable String getHeadCommitDate() {
		if (lastMergeSourceCommit == null || lastMergeSourceCommit.getCommitter() == null) {
			return null;
		}
		return lastMergeSourceCommit.getCommitter().date();
	}
}
