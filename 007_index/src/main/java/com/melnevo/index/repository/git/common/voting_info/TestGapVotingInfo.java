/*
 * Turns the test gap result of a merge request into a vote and annotation texts, with untested
 * added methods as the red items and untested changed methods as the yellow items of the shared
 * severity base. The vote, title and description first handle a merge request without changed
 * methods, then a requirements failure, and only otherwise defer to the base class counts and
 * lists. Each detail line links the method's region within the merge request.
 */
package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.git.common.AnnotationOutputDetailsCreator;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;

/** Everything related to the TGA results used for both voting and PR comment annotations */
public class TestGapVotingInfo extends VotingInfoWithSeverityLevelsBase<AssessedMethodData>
		implements IVotingInfoWithRequirementsCheck {

	/**
	 * Read through getVotingRequirementsCheckerResult, which showRequirementsFailureReason also
	 * uses.
	 */
	private final ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult;
	private final boolean hasChangedMethods;
	private final MergeRequestIdentifier mergeRequestIdentifier;

	public TestGapVotingInfo(
			ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult,
			boolean hasChangedMethods, List<AssessedMethodData> untestedAddedMethods,
			List<AssessedMethodData> untestedChangedMethods, boolean isIgnoreYellowTestGapsForVoting, MergeRequestIdentifier mergeRequestIdentifier) {
		// List order matters: added methods go first and count as red, changed methods second as
		// yellow.
		super(untestedAddedMethods, untestedChangedMethods, isIgnoreYellowTestGapsForVoting);
		this.votingRequirementsCheckerResult = votingRequirementsCheckerResult;
		this.hasChangedMethods = hasChangedMethods;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	/**
	 * Builds an instance without changed methods, with empty lists and a null merge request
	 * identifier, so the vote is positive and the title is the no-changes text.
	 */
	@TestOnly
	public TestGapVotingInfo(
			ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult) {
		this(votingRequirementsCheckerResult, false, CollectionUtils.emptyList(), CollectionUtils.emptyList(), false,
				null);
	}

	@Override
	public boolean isPositiveVote() {
		if (!hasChangedMethods) {
			return true;
		}
		// This uses the raw requirements flag, whereas the texts use
		// showRequirementsFailureReason; for an unfulfilled TEST_GAP_VOTING_DISABLED result the
		// vote is negative while the title falls through to the base class counts.
		if (!this.votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			return false;
		}
		return super.isPositiveVote();
	}

	@Override
	public String getTitle() {
		if (!hasChangedMethods) {
			return "No changes relevant for TGA";
		}
		if (showRequirementsFailureReason()) {
			return this.votingRequirementsCheckerResult.getFailureReason();
		}
		return super.getTitle();
	}

	@Override
	public String toReadableDescription() {
		if (!hasChangedMethods) {
			return "This pull request contains no changes that are relevant for TGA.";
		}
		if (showRequirementsFailureReason()) {
			return this.votingRequirementsCheckerResult.getFailureReason();
		}
		return super.toReadableDescription();
	}

	@Override
	public String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength) {
		// Only a requirements failure that is shown replaces the lists with the no-details text;
		// hasChangedMethods is not consulted here.
		if (showRequirementsFailureReason()) {
			return AnnotationOutputDetailsCreator.getNoDetailsText(itemName());
		}
		return super.createAnnotationDetails(linkProvider, maxLength);
	}

	@Override
	protected String createDetailsLine(AssessedMethodData method, MelnevoCommitLinkProvider linkProvider) {
		// Renders e.g. "* src/A.java: Untested added method `foo` [(view in Melnevo)](link)", with
		// the link carrying the start and end of the method's region.
		return "* %s: Untested %s method `%s` [(view in Melnevo)](%s)\n".formatted(
				method.getLocation().getUniformPath(),
				getTestGapStateText(method.getTestGapState()),
				method.getMethodName(),
				linkProvider.createMergeRequestTestGapDetailsLink(
						method.getLocation().getUniformPath(),
						method.getLocation().getRegion().getStart(), method.getLocation().getRegion().getEnd(),
						mergeRequestIdentifier));
	}

	/**
	 * Any state other than the two untested ones yields an empty word, leaving two spaces between
	 * "Untested" and "method".
	 */
	private static String getTestGapStateText(ETestGapState state) {
		String stateText;
		switch (state) {
			case UNTESTED_ADDITION -> stateText = "added";
			case UNTESTED_CHANGE -> stateText = "changed";
			default -> stateText = "";
		}
		return stateText;
	}

	@Override
	public ETestingIntegrationRequirementsCheckerResult getVotingRequirementsCheckerResult() {
		return votingRequirementsCheckerResult;
	}

	@Override
	protected String itemName() {
		return "test gap";
	}

	@Override
	protected String redItemName() {
		return "untested added method";
	}

	@Override
	protected String redItemsSectionTitle() {
		return "Test gaps in added methods";
	}

	@Override
	protected String yellowItemName() {
		return "untested changed method";
	}

	@Override
	protected String yellowItemsSectionTitle() {
		return "Test gaps in changed methods";
	}

	@Override
	protected String descriptionPrefix() {
		return "This pull request has ";
	}

	/**
	 * True only for an unfulfilled result other than TEST_GAP_VOTING_DISABLED; that result keeps
	 * the base class title, description and details instead of a failure reason.
	 */
	public boolean showRequirementsFailureReason() {
        ETestingIntegrationRequirementsCheckerResult result = getVotingRequirementsCheckerResult();
        return !result.isRequirementsFulfilled()
                && result != ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED;
    }
}
