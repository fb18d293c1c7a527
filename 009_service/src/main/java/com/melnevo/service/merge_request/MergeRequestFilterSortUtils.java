package com.melnevo.service.merge_request;

import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.ExtendedMergeRequest;
import com.melnevo.index.merge_request.ExtendedMergeRequestsInfo;
import com.melnevo.index.merge_request.MergeRequestsSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Util helper to sort and filter merge requests.
 */
public class MergeRequestFilterSortUtils {

	/**
	 * Sorts and filters an extended merge request summary based on the given merge request options
	 */
	static ExtendedMergeRequestsInfo sortedFilteredMergeRequests(MergeRequestOptions mergeRequestOptions,
																 List<ExtendedMergeRequest> extendedMergeRequests) {
		// The status flags are computed before any filtering, so the summary can offer the other
		// status even while only one is listed.
		boolean hasOpen = existMergeRequestStatus(extendedMergeRequests, EMergeRequestStatus.OPEN);
		boolean hasOther = existMergeRequestStatus(extendedMergeRequests, EMergeRequestStatus.OTHER);

		extendedMergeRequests = filterMergeRequestByStatus(extendedMergeRequests, mergeRequestOptions.getStatus());

		extendedMergeRequests = filterMergeRequestByValue(extendedMergeRequests, mergeRequestOptions.getFilter());
		// The total is taken after filtering but before pagination, so it counts every match
		// rather than only the current page.
		int total = extendedMergeRequests.size();

		MergeRequestsSummary mergeRequestsSummary = new MergeRequestsSummary(total, hasOpen, hasOther);
		extendedMergeRequests = mergeRequestOptions.getSortAndPaginationOptions().sortAndPaginate(extendedMergeRequests,
				ExtendedMergeRequest::getComparatorForField);

		return new ExtendedMergeRequestsInfo(extendedMergeRequests, mergeRequestsSummary);
	}

	/** Filters the given list of extended merge requests by status. */
	private static List<ExtendedMergeRequest> filterMergeRequestByStatus(List<ExtendedMergeRequest> extendedMergeRequests,
																		 EMergeRequestStatus status) {
		// Only merge requests with exactly the requested status are kept.
		return CollectionUtils.filter(extendedMergeRequests, mergeRequest -> mergeRequest.mergeRequest().status == status);
	}

	/** Filters the given list of extended merge requests by their {@link MergeRequest} values with the given regex. */
	private static List<ExtendedMergeRequest> filterMergeRequestByValue(List<ExtendedMergeRequest> extendedMergeRequests, Pattern regex) {
		// No filter pattern means every merge request is kept.
		if (regex == null) {
			return extendedMergeRequests;
		}
		return CollectionUtils.filter(extendedMergeRequests, mergeRequest -> isIncluded(mergeRequest, regex));
	}

	/** Checks if any of the given merge requests has the given status. */
	private static boolean existMergeRequestStatus(List<ExtendedMergeRequest> extendedMergeRequests, EMergeRequestStatus status) {
		return CollectionUtils.anyMatch(extendedMergeRequests, mergeRequest -> mergeRequest.mergeRequest().status == status);
	}

	/** Tests if the given merge request, matches the given regex. */
	private static boolean isIncluded(ExtendedMergeRequest extendedMergeRequest, Pattern pattern) {
		List<String> textsToMatch = getTextsToMatchRegex(extendedMergeRequest);
		for (String textToMatch : textsToMatch) {
			// find() accepts a match anywhere in the text, so "fix" also matches the title
			// "bugfix".
			if (pattern.matcher(textToMatch).find()) {
				return true;
			}
		}
		return false;
	}

	/** Maps a merge request to a list of string, which will be filtered later. */
	private static List<String> getTextsToMatchRegex(ExtendedMergeRequest extendedMergeRequest) {
		List<String> textsToMatch = new ArrayList<>();
		// The numeric id is turned into text so that the pattern can match id digits too.
		textsToMatch.add(String.valueOf(extendedMergeRequest.mergeRequest().getId()));
		textsToMatch.add(extendedMergeRequest.mergeRequest().getTitle());
		textsToMatch.add(extendedMergeRequest.mergeRequest().getSourceBranch());
		textsToMatch.add(extendedMergeRequest.mergeRequest().getTargetBranch());
		// The voting state is matched through its toString form.
		textsToMatch.add(extendedMergeRequest.votingRecord().getState().toString());
		return textsToMatch;
	}

}
