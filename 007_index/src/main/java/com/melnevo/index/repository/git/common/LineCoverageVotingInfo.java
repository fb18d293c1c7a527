/*
 * Holds the outcome of a line coverage vote and turns it into a message for the pull request.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.testcoverage.LineCoverageChange;

import java.util.List;

public record LineCoverageVotingInfo(TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult,
									 boolean hasCoverableLines,
									 double coverage,
									 boolean isCoverageAboveThreshold,
									 double threshold,
									 List<LineCoverageChange> lineCoverageChangesPerFile) {

	/**
	 * See {@link #votingRequirementsCheckerResult}, {@link #hasCoverableLines} and {@link #isCoverageAboveThreshold}.
	 * @return a human-readable description of the line coverage vote
	 */
	public String toReadableDescription() {
		// The checks run in priority order: a failed requirements check wins first, then a lack of
		// coverable lines, then the threshold comparison.
		if (!votingRequirementsCheckerResult().isRequirementsFulfilled()) {
			return votingRequirementsCheckerResult().getFailureReason();
		} else if (!hasCoverableLines) {
			return "This pull request contains no changes that can be covered by tests.";
		} else if (isCoverageAboveThreshold) {
			// Coverage is shown with two decimals and the threshold with none; for example,
			// coverage 83.456 and threshold 80 give "83.46%" and "80%".
			return "This pull request has a line coverage of %.2f%% and reaches the configured threshold of %.0f%%."
					.formatted(coverage, threshold);
		}
		return "This pull request does not reach the configured line coverage threshold of %.0f%%. Only %.2f%% of the added or changed code lines are covered by tests."
				.formatted(threshold, coverage);
	}
}
