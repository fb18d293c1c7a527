/*
 * Holds the result of a test gap analysis for a merge request and turns it into vote, title,
 * description and annotation text. Vote, title and description check cases in a fixed order: no
 * changed methods comes first, with a positive vote and fixed texts. A failed requirements check
 * comes next. Only otherwise do they defer to the severity-level base class. The item-name hooks
 * label added methods as red and changed methods as yellow, and createDetailsLine builds one
 * markdown line per method that links to its test gap details.
 */
package com.melnevo.index.repository.git.common.voting_info;

import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.repository.git.common.AnnotationOutputDetailsCreator;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.List;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Contains a list of new or changed methods determined to be uncovered, and knows how to create a comment displaying
 * all this information.
 */
public class TestGapVotingInfo extends VotingInfoWithSeverityLevelsBase<AssessedMethodData> implements IVotingInfoWithRequirementsCheck {

    /** Contains the reason for a failing voting. */
    private final ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult;

    /** Whether there are any changed methods at all. */
    private final boolean hasChangedMethods;

    /**
     * Passed to the link provider for every detail line; the test-only constructor sets it to
     * null.
     */
    private final MergeRequestIdentifier mergeRequestIdentifier;

    public TestGapVotingInfo(ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult,
                             boolean hasChangedMethods, List<AssessedMethodData> untestedAddedMethods,
                             List<AssessedMethodData> untestedChangedMethods, boolean isIgnoreYellowTestGapsForVoting,
                             MergeRequestIdentifier mergeRequestIdentifier) {
        super(untestedAddedMethods, untestedChangedMethods, isIgnoreYellowTestGapsForVoting);
        this.votingRequirementsCheckerResult = votingRequirementsCheckerResult;
        this.hasChangedMethods = hasChangedMethods;
        this.mergeRequestIdentifier = mergeRequestIdentifier;
    }

    @TestOnly
    public TestGapVotingInfo(ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult) {
        // we can pass null for the MergeRequestIdentifier since in this test constructor
        // there are no details that need links
        this(votingRequirementsCheckerResult, false, CollectionUtils.emptyList(), CollectionUtils.emptyList(), false,
                null);
    }

    @Override
    public boolean isPositiveVote() {
        // With no changed methods the vote is positive, whatever the requirements check result is.
        if (!hasChangedMethods) {
            return true;
        }
        // This tests fulfilment directly, whereas title and description use
        // showRequirementsFailureReason and so fall through to base texts for
        // TEST_GAP_VOTING_DISABLED.
        if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
            return false;
        }
        return super.isPositiveVote();
    }

    @Override
    public String getTitle() {
        if (!hasChangedMethods) {
            return "No changes relevant for TGA";
        }
        // Shows the short failure reason only for unfulfilled results other than
        // TEST_GAP_VOTING_DISABLED.
        if (showRequirementsFailureReason()) {
            return votingRequirementsCheckerResult.getShortFailureReason();
        }
        return super.getTitle();
    }

    @Override
    public String toReadableDescription() {
        if (!hasChangedMethods) {
            return "This pull request contains no changes that are relevant for TGA.";
        }
        if (showRequirementsFailureReason()) {
            return votingRequirementsCheckerResult.getFailureReason();
        }
        return super.toReadableDescription();
    }

    @Override
    public String createAnnotationDetails(MelnevoCommitLinkProvider linkProvider, int maxLength) {
        // There is no no-changes case here; when a failure reason is shown, the details become the
        // generic no-details text for "test gap".
        if (showRequirementsFailureReason()) {
            return AnnotationOutputDetailsCreator.getNoDetailsText(itemName());
        }
        return super.createAnnotationDetails(linkProvider, maxLength);
    }

    @Override
    protected String createDetailsLine(AssessedMethodData method,
                                       MelnevoCommitLinkProvider linkProvider) {
        // Produces one markdown list item per method, for example "* path: Untested added method
        // `foo` [(view in Melnevo)](link)".
        return "* %s: Untested %s method `%s` [(view in Melnevo)](%s)\n".formatted(method.getLocation().getUniformPath(),
                getTestGapStateText(method.getTestGapState()), method.getMethodName(),
                linkProvider.createMergeRequestTestGapDetailsLink(method.getLocation().getUniformPath().toStringAsMigrationFrontier(),
                        method.getLineBasedRegion(), mergeRequestIdentifier));
    }

    /**
     * Gives the word used in "Untested %s method"; any state other than the two untested ones maps
     * to an empty string.
     */
    private static String getTestGapStateText(ETestGapState state) {
        return switch (state) {
            case UNTESTED_ADDITION -> "added";
            case UNTESTED_CHANGE -> "changed";
            default -> "";
        };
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

    /** Whether the requirements check failure reason should be shown. */
    public boolean showRequirementsFailureReason() {
        ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult =
                this.getVotingRequirementsCheckerResult();
        // Reads the result through the overridable getter; for example, an unfulfilled result
        // other than TEST_GAP_VOTING_DISABLED gives true, while TEST_GAP_VOTING_DISABLED gives
        // false.
        return !votingRequirementsCheckerResult.isRequirementsFulfilled()
                && votingRequirementsCheckerResult != TEST_GAP_VOTING_DISABLED;
    }
}
