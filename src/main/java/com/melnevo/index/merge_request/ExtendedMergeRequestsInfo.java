package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of {@link ExtendedMergeRequest}s together with the summary of all merge requests that matched the
 * query.
 *
 * @param extendedMergeRequests the merge requests of the page.
 * @param mergeRequestsSummary  the total number of matching merge requests and which statuses exist.
 */
public record ExtendedMergeRequestsInfo(
		@JsonProperty("extendedMergeRequests") List<ExtendedMergeRequest> extendedMergeRequests,
		@JsonProperty("mergeRequestsSummary") MergeRequestsSummary mergeRequestsSummary) {

	/** Constructor. */
	@JsonCreator
	public ExtendedMergeRequestsInfo {
	}
}
