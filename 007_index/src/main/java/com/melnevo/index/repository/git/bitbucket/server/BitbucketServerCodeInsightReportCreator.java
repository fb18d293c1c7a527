/*
 * Builds Bitbucket Server code insight reports for one merge request at one commit, covering the
 * in-progress, skipped, error and concluded states. The merge request identifier, commit hash and
 * link provider are fixed at construction and passed into every report this creator produces. Only
 * a concluded report can carry FAIL. The in-progress, skipped and error reports are always created
 * with PASS.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;

final class BitbucketServerCodeInsightReportCreator {

	private final MergeRequestIdentifier mergeRequestIdentifier;
	private final String commitHash;
	private final MelnevoProjectLinkProvider linkProvider;

	BitbucketServerCodeInsightReportCreator(MergeRequestIdentifier mergeRequestIdentifier, String commitHash,
			MelnevoProjectLinkProvider linkProvider) {
		this.mergeRequestIdentifier = mergeRequestIdentifier;
		this.commitHash = commitHash;
		this.linkProvider = linkProvider;
	}

	/**
	 * The merge request's source head is the commit that every report text names.
	 */
	BitbucketServerCodeInsightReportCreator(MergeRequest mergeRequest, MelnevoProjectLinkProvider linkProvider) {
		this(mergeRequest.identifier, mergeRequest.sourceHead, linkProvider);
	}

	BitbucketServerCodeInsightReport createInProgressReport() {
		return new BitbucketServerCodeInsightReport(getAnalysisInProgressText(commitHash),
				linkProvider,
				mergeRequestIdentifier,
				BitbucketServerCodeInsightReport.EResult.PASS);
	}

	/**
	 * Creates the message that is displayed in the code insight report when the analysis is in progress.
	 */
	static String getAnalysisInProgressText(String commitHash) {
		return "Melnevo analysis for commit " + commitHash + " is in progress. Results will be posted as soon as the analysis is complete.";
	}

	/**
	 * The reason is appended verbatim after the commit hash. For example, commit abc with reason
	 * "no changes" yields "Melnevo analysis for commit abc was skipped: no changes".
	 */
	BitbucketServerCodeInsightReport createAnalysisSkippedReport(String reason) {
		return new BitbucketServerCodeInsightReport("Melnevo analysis for commit %s was skipped: %s".formatted(commitHash, reason),
				linkProvider,
				mergeRequestIdentifier,
				BitbucketServerCodeInsightReport.EResult.PASS);
	}

	/**
	 * Even an analysis error produces a PASS report, so the error shows only in the text.
	 */
	BitbucketServerCodeInsightReport createAnalysisErrorReport(String reason) {
		return new BitbucketServerCodeInsightReport("Melnevo analysis for commit %s encountered an error: %s".formatted(commitHash, reason),
				linkProvider,
				mergeRequestIdentifier,
				BitbucketServerCodeInsightReport.EResult.PASS);
	}

	BitbucketServerCodeInsightReport createConcludedReport(ConnectorConfiguration connector,
			FindingsVotingInfo findingsVotingInfo,
			TestGapVotingInfo testGapVotingInfo,
			LineCoverageVotingInfo lineCoverageVotingInfo) {
		// The details always list findings, test gaps and line coverage, even for categories that
		// do not count toward the status computed next.
		String reportDetails = createConcludedReportDetails(commitHash, findingsVotingInfo, testGapVotingInfo, lineCoverageVotingInfo);
		BitbucketServerCodeInsightReport.EResult reportStatus =
				computeReportStatus(connector, findingsVotingInfo, testGapVotingInfo, lineCoverageVotingInfo);
		return new BitbucketServerCodeInsightReport(
				reportDetails,
				linkProvider,
				mergeRequestIdentifier,
				reportStatus);
	}

	/**
	 * Generates the text returned when the change request's analysis has finished.
	 */
	private static String createConcludedReportDetails(String commitHash, FindingsVotingInfo findingsVotingInfo,
			TestGapVotingInfo testGapVotingInfo, LineCoverageVotingInfo lineCoverageVotingInfo) {
		// Example of the resulting text: "Melnevo finished analyzing commit abc." followed by a
		// blank line and one bullet each for findings, test gaps and line coverage.
		return "Melnevo finished analyzing commit " + commitHash + "."
				+ "\n\n- Findings: " + findingsVotingInfo.toReadableDescription()
				+ "\n- Test Gaps: " + testGapVotingInfo.toReadableDescription()
				+ "\n- Line Coverage: " + lineCoverageVotingInfo.toReadableDescription();
	}

	/**
	 * Returns FAIL at the first category that counts toward the status and has a non-positive
	 * vote; otherwise it returns PASS. For example, with findings voting disabled, unmet test gap
	 * requirements and met line coverage requirements with a negative vote, the first two checks
	 * are skipped and the coverage check returns FAIL.
	 */
	private static BitbucketServerCodeInsightReport.EResult computeReportStatus(ConnectorConfiguration connector,
			FindingsVotingInfo findingsVotingInfo, TestGapVotingInfo testGapVotingInfo,
			LineCoverageVotingInfo lineCoverageVotingInfo) {
		// Findings count only when voting for findings is enabled for this connector.
		if (CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled(connector)) {
			if (!findingsVotingInfo.isPositiveVote()) {
				return BitbucketServerCodeInsightReport.EResult.FAIL;
			}
		}
		// Test gaps and line coverage count only when their voting requirements are fulfilled, so
		// an unfulfilled category cannot fail the report.
		if (testGapVotingInfo.getVotingRequirementsCheckerResult().isRequirementsFulfilled()) {
			if (!testGapVotingInfo.isPositiveVote()) {
				return BitbucketServerCodeInsightReport.EResult.FAIL;
			}
		}
		if (lineCoverageVotingInfo.getVotingRequirementsCheckerResult().isRequirementsFulfilled()) {
			if (!lineCoverageVotingInfo.isPositiveVote()) {
				return BitbucketServerCodeInsightReport.EResult.FAIL;
			}
		}
		// This is reached when no counted category voted negatively, including the case where no
		// category counts at all.
		return BitbucketServerCodeInsightReport.EResult.PASS;
	}
}
