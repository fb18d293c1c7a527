/*
 * Carries a finding ID alongside the inherited session upload options. The constructor always
 * targets the code-review-findings partition and uses the given message as the upload message, so
 * sessions auto-created from these options pass the partition requirement.
 */
package com.melnevo.service.external.input;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Common query parameters for all code review services.
 */
public class ReviewFindingServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	public static final String FINDING_ID_PARAMETER = "id";

	private String findingId;

	public ReviewFindingServiceQueryOptions(UnresolvedCommitDescriptor commit, String findingId, String commitMessage) {
		super();
		setCommit(commit);
		setFindingId(findingId);
		setUploadMessage(commitMessage);
		setPartition("code-review-findings");
	}

	public String getFindingId() {
		return findingId;
	}

	public void setFindingId(String findingId) {
		this.findingId = findingId;
	}

}
