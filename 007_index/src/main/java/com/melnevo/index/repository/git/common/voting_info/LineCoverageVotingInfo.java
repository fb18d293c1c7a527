/*
 * Holds the line coverage result of a merge request's changes and turns it into a vote, a title, a
 * readable description and a per-file details list. isPositiveVote, getTitle and
 * toReadableDescription check the same three cases in the same order: no coverable lines, then
 * unfulfilled voting requirements, then coverage against threshold. The details list is built from
 * the per-file changes, each rendered with its own coverage and a link built from the merge
 * request identifier.
 */
package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.testcoverage.LineCoverageChange;
import com.melnevo.index.repository.git.common.AnnotationOutputDetailsCreator;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/** Everything related to the line coverage results used for both voting and PR comments annotations */
public class LineCoverageVotingInfo implements IVotingInfoWithRequirementsCheck {

	private final ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult;

	/**
	 * Kept only to be returned by its getter; none of the vote or text methods read it.
	 */
	private final ETestingIntegrationRequirementsCheckerResult coverageBadgeRequirementsCheckerResult;

	private final boolean hasCoverableLines;

	/**
	 * Printed as stored, with two decimals and a percent sign, and compared directly with
	 * threshold, so both must be on the same scale.
	 */
	private final double coverage;

	private final double threshold;

	private final List<LineCoverageChange> lineCoverageChangesPerFile;

	private final MergeRequestIdentifier mergeRequestIdentifier;

	public LineCoverageVotingInfo(ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult,
								  ETestingIntegrationRequirementsCheckerResult coverageBadgeRequirementsCheckerResult,
								  boolean hasCoverableLines, double coverage, double threshold,
								  List<LineCoverageChange> lineCoverageChangesPerFile,
								  MergeRequestIdentifier mergeRequestIdentifier) {
		this.votingRequirementsCheckerResult = votingRequirementsCheckerResult;
		this.coverageBadgeRequirementsCheckerResult = coverageBadgeRequirementsCheckerResult;
		this.hasCoverableLines = hasCoverableLines;
		this.coverage = coverage;
		this.threshold = threshold;
		this.lineCoverageChangesPerFile = lineCoverageChangesPerFile;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	@Override
	public boolean isPositiveVote() {
		// Checked before the requirements, so a merge request without coverable lines votes
		// positive even when the requirements are not fulfilled.
		if (!hasCoverableLines) {
			// we have a positive vote if no line are coverable
			return true;
		}
		if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			return false;
		}
		return isCoverageAboveThreshold();
	}

	/**
	 * Returns true if the coverage reaches the configured threshold.
	 */
	public boolean isCoverageAboveThreshold() {
		// Equal values count as reaching the threshold, e.g. coverage 80.0 with threshold 80.0
		// gives true.
		return coverage >= threshold;
	}

	@Override
	public String toReadableDescription() {
		if (!hasCoverableLines) {
			return "This pull request contains no changes that can be covered by tests.";
		}
		if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			return votingRequirementsCheckerResult.getFailureReason();
		}
		// The threshold is printed without decimals, so 75.0 reads "75%", while the coverage keeps
		// two, e.g. "83.33%".
		if (isCoverageAboveThreshold()) {
			return "The changes in this pull request have a line coverage of %.2f%% and reach the configured threshold of %.0f%%."
					.formatted(coverage, threshold);
		}
		return "The changes in this pull request do not reach the configured line coverage threshold of %.0f%%. Only %.2f%% of the added or changed code lines are covered by tests."
				.formatted(threshold, coverage);
	}

	@Override
	public String getTitle() {
		if (!hasCoverableLines) {
			return "No changes that can be covered by tests";
		}
		if (!this.votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			return this.votingRequirementsCheckerResult.getFailureReason();
		}
		if (isCoverageAboveThreshold()) {
			return "Line coverage of changes above threshold: %.2f%%".formatted(coverage);
		}
		return "Line coverage of changes below threshold: %.2f%%".formatted(coverage);
	}

	@Override
	public String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength) {
		String itemName = "test coverage";
		// Unlike the title and description, this does not look at hasCoverableLines; only
		// unfulfilled requirements replace the list with the no-details text.
		if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			return AnnotationOutputDetailsCreator.getNoDetailsText(itemName);
		}
		return new AnnotationOutputDetailsCreator<LineCoverageChange>(itemName,
				lineCoverageChange -> createLineCoverageDetailsLine(lineCoverageChange, linkProvider),
				maxLength).createWithCombinedItems(lineCoverageChangesPerFile, "Line Coverage of Changes per File");
	}

	private String createLineCoverageDetailsLine(LineCoverageChange lineCoverageChange,
												 MelnevoCommitLinkProvider linkProvider) {
		// The per-file value is multiplied by 100 before printing, so 0.875 reads "87.50%", unlike
		// the overall coverage, which is printed as stored.
		return "* %s: %.2f%% [(view in Melnevo)](%s)\n"
				.formatted(lineCoverageChange.uniformPath(), lineCoverageChange.coverageOfChanges() * 100d,
						linkProvider.createMergeRequestTestCoverageDetailsLink(mergeRequestIdentifier.toString(),
								lineCoverageChange.uniformPath(), lineCoverageChange.originPath()));
	}

	/** Whether the analysis scope has coverable line. */
	public boolean hasCoverableLines() {
		return hasCoverableLines;
	}

	/** The coverage value */
	public double getCoverage() {
		return coverage;
	}

	@Override
	public ETestingIntegrationRequirementsCheckerResult getVotingRequirementsCheckerResult() {
		return votingRequirementsCheckerResult;
	}

	/** The result of the coverage module requirement checker. */
	public ETestingIntegrationRequirementsCheckerResult getCoverageBadgeRequirementsCheckerResult() {
		return coverageBadgeRequirementsCheckerResult;
	}

}
