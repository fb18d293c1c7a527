/*
 * Builds the three commit statuses posted to Bitbucket for findings, test gaps and test coverage.
 * Each factory method creates a CommitStatus with a fixed key and display name, sets the given
 * target URL, and picks state "FAILED" or "SUCCESSFUL". The description comes from a count or from
 * the voting-info object.
 */
package com.melnevo.index.repository.git.bitbucket;

import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.common.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.TestGapVotingInfo;

import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

public class BitbucketUtils {

	private static final String MELNEVO_FINDINGS_BUILD_KEY = "melnevo-findings-build";
	/** The commit status keys used by Bitbucket Server to display the build badge */
	public static final String MELNEVO_TEST_GAPS_BUILD_KEY = "melnevo-test-gaps-build";
	public static final String MELNEVO_TEST_COVERAGE_BUILD_KEY = "melnevo-test-coverage-build";

	/**
	 * Gathers the three keys used by the factory methods below into an immutable Set.of
	 * collection.
	 */
	public static final Set<String> MELNEVO_BUILD_KEYS = Set.of(MELNEVO_FINDINGS_BUILD_KEY,
			MELNEVO_TEST_GAPS_BUILD_KEY, MELNEVO_TEST_COVERAGE_BUILD_KEY);

	public static CommitStatus createFindingsCommitStatus(int addedFindingsCountForVoting, String targetUrl) {
		CommitStatus status = new CommitStatus(MELNEVO_FINDINGS_BUILD_KEY, "Melnevo Findings");
		status.setUrl(targetUrl);
		// Any non-zero count fails, negative values included. For example, a count of 3 builds
		// "This pull request would add 3 new finding", and StringUtils.pluralize is then applied
		// with the count 3.
		if (addedFindingsCountForVoting != 0) {
			status.setState("FAILED");
			String description = "This pull request would add " + addedFindingsCountForVoting + " new finding";
			description = StringUtils.pluralize(description, addedFindingsCountForVoting);
			status.setDescription(description);
		} else {
			status.setState("SUCCESSFUL");
			status.setDescription("No new findings");
		}
		return status;
	}

	public static CommitStatus createTestGapCommitStatus(TestGapVotingInfo testGapVotingInfo, String targetUrl) {
		CommitStatus status = new CommitStatus(MELNEVO_TEST_GAPS_BUILD_KEY, "Melnevo Test Gaps");

		status.setUrl(targetUrl);
		status.setDescription(testGapVotingInfo.toReadableDescription());
		// Any positive number of test gaps fails; zero succeeds.
		String state = testGapVotingInfo.numberOfTestGaps() > 0 ? "FAILED" : "SUCCESSFUL";
		status.setState(state);

		return status;
	}

	public static CommitStatus createTestCoverageCommitStatus(LineCoverageVotingInfo lineCoverageVotingInfo,
			String targetUrl) {
		CommitStatus status = new CommitStatus(MELNEVO_TEST_COVERAGE_BUILD_KEY, "Melnevo Test Coverage");

		status.setUrl(targetUrl);
		status.setDescription(lineCoverageVotingInfo.toReadableDescription());
		// The state depends only on isCoverageAboveThreshold, while the description text comes
		// from the same info object.
		String state = lineCoverageVotingInfo.isCoverageAboveThreshold() ? "SUCCESSFUL" : "FAILED";
		status.setState(state);

		return status;
	}
}
