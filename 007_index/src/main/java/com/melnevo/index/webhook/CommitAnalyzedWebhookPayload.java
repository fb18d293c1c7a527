package com.melnevo.index.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.FindingChurnCount;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.jspecify.annotations.Nullable;

/**
 * Encapsulates information about a commit for which analysis results are available. This record is include as "data"
 * property in the {@link WebhookPayload} for a {@link EWebhookEventType#COMMIT_ANALYZED} event upon completion of a
 * commit in Melnevo.
 */
public record CommitAnalyzedWebhookPayload(@JsonProperty("projectId") String projectId,
										   @JsonProperty("commit") CommitAnalyzedWebhookPayload.Commit commit,
										   @JsonProperty("revision") @Nullable String revision,
										   @JsonProperty("changedFindings") FindingChurnCount changedFindings) {

	/**
	 * Creates a CommitAnalyzedWebhookPayload from a commit descriptor, revision, and summary.
	 *
	 * @param projectId       the public project ID
	 * @param commitDescriptor the commit descriptor containing branch name and timestamp
	 * @param revision        the revision identifier (can be null)
	 * @param findingChurnCount summary of churns in commit
	 * @return a new CommitAnalyzedWebhookPayload instance
	 */
	public static CommitAnalyzedWebhookPayload from(PublicProjectId projectId, CommitDescriptor commitDescriptor,
											@Nullable String revision,
											FindingChurnCount findingChurnCount) {
		// The record stores only the project ID string plus the branch and timestamp of the
		// descriptor; other descriptor fields are not serialized.
		return new CommitAnalyzedWebhookPayload(projectId.toString(),
				new Commit(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp()), revision,
				findingChurnCount);
	}

	/**
	 * Branch and timestamp of the analyzed commit, serialized as the nested "commit" object.
	 */
	public record Commit(@JsonProperty("branchName") String branchName,
						 @JsonProperty("timestamp") long timestamp) {
	}
}
