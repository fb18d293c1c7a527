/*
 * Turns the analysis results for one GitHub pull request into up to three check runs (findings,
 * test gaps, test coverage) posted on the pull request's source head commit.
 * createMergeRequestProvider must run first because it sets the client and repository name that
 * every GitHub call below uses. performVoting then fills a fresh builder per check run type, lets
 * the base class's voting call the overridden hooks that write text, summary, conclusion, badges
 * and annotations into those builders, and finally sends them. Created check run ids are stored
 * per commit and type in a project index, so a later run on the same commit starts its builder
 * with that id. If voting throws, handleVotingException concludes any check run this run left in
 * progress.
 */
package com.melnevo.index.repository.git.github;

import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.WAITING_EXTERNAL_UPLOADS;
import static org.solmerio.lib.commons.collections.CollectionUtils.filter;
import static org.solmerio.lib.commons.collections.CollectionUtils.mapToSet;
import static org.solmerio.lib.commons.collections.CollectionUtils.toArray;

import com.google.common.base.Preconditions;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.testcoverage.LineCoverageChange;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.TestGapVotingInfo;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.Comment;
import org.eclipse.egit.github.core.CommitFile;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.service.IssueService;
import org.eclipse.egit.github.core.service.PullRequestService;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Annotates GitHub pull requests with findings inline.
 */
public class GitHubMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase<PullRequest, GitHubBuildJob> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Upper bound in characters for any details text or annotation message built here; detail
     * lists stop early so that the text plus AND_MORE_SUFFIX still fits.
     */
    private static final int TEXT_FIELD_LIMIT = 64000;
    /**
     * Batch size for annotations: the create call carries at most this many, and
     * patchRemainingAnnotations sends the rest in further chunks of the same size.
     */
    private static final int ANNOTATIONS_LIMIT = 50;
    /**
     * Appended once when a details list is cut short; its 13 characters are reserved below the
     * limit, so a list stops growing at 63987 characters.
     */
    private static final String AND_MORE_SUFFIX = "\nand more ...";

    /**
     * Created in createMergeRequestProvider and used by all GitHub service calls, so it stays null
     * until a provider has been created.
     */
    private ExtendedGitHubClient client;

    /**
     * Builders live across hook calls within one voting run; prepareCheckRuns replaces them at the
     * start of each run, and the hooks and handleVotingException read them later.
     */
    private CheckRun.Builder findingsCheckRunBuilder;
    private CheckRun.Builder testGapsCheckRunBuilder;
    private CheckRun.Builder testCoverageCheckRunBuilder;

    /**
     * Annotations held between addInlineComments and sendCheckRuns, because only the send step
     * learns the check run id needed to patch the annotations past the first batch.
     */
    private CheckRun.CheckRunAnnotation[] findingsAnnotations;
    private CheckRun.CheckRunAnnotation[] testGapAnnotations;

    /**
     * Repository id string used for every RepositoryId.createFromId call; set together with the
     * client.
     */
    private String repositoryName;

    /**
     * Opened once and then reused; see openCheckRunIndex.
     */
    private GitHubCheckRunIndex checkRunIndex;

    @Override
    protected MergeRequestProvider<PullRequest, GitHubBuildJob> createMergeRequestProvider(
            SchedulingParameters schedulingParameters) throws StorageException {
        // The global storage system supplies both the access token index and the GitHub
        // installation index that the client helper needs.
        GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
        // Fields are assigned here as a side effect, so the later hooks depend on this method
        // having run first.
        repositoryName = getRepositoryName(schedulingParameters.connector());
        String githubServerUrl = schedulingParameters.connector().getOptionValue("GitHub Server URL");

        AccessTokenIndex accessTokenIndex = globalPartition.openGlobalIndex(AccessTokenIndex.class);
        GitHubClientHelper clientHelper = new GitHubClientHelper(githubServerUrl,
                globalPartition.openGlobalIndex(GitHubInstallationIndex.class), LOGGER);
        // A ServiceCallException from client creation is rewrapped so callers only see
        // StorageException from this method.
        try {
            client = clientHelper.createGitHubClient(serverOptionIndex, accessTokenIndex, repositoryName,
                    StorageException::new);
        } catch (ServiceCallException e) {
            throw new StorageException("Could not create GitHub client: " + e.getMessage(), e);
        }

        // The provider shares the same client and receives the build include/exclude patterns and
        // context identifier from the connector options.
        return new GitHubMergeRequestProvider(repositoryName, client,
                VotingConnectorUtils.getBuildIncludeExcludePatterns(schedulingParameters.connector()),
                getContextIdentifier(schedulingParameters.connector()));
    }

    /**
     * Runs for each of the three types in turn; each call handles its own case of a missing
     * builder or nothing to conclude, so one type's state never stops the others from being
     * cleaned up.
     */
    @Override
    protected void handleVotingException(SchedulingParameters schedulingParameters, MergeRequest mergeRequest,
            VotingException votingException) {
        LOGGER.debug("Cleaning up findings check run");
        postSkippedCheckRun(ECheckRunType.FINDINGS, findingsCheckRunBuilder,
                schedulingParameters.schedulingCommit(), votingException);
        LOGGER.debug("Cleaning up test gaps check run");
        postSkippedCheckRun(ECheckRunType.TEST_GAPS, testGapsCheckRunBuilder,
                schedulingParameters.schedulingCommit(), votingException);
        LOGGER.debug("Cleaning up test coverage check run");
        postSkippedCheckRun(ECheckRunType.TEST_COVERAGE, testCoverageCheckRunBuilder,
                schedulingParameters.schedulingCommit(), votingException);
    }

    /**
     * Concludes a check run that this run left IN_PROGRESS: a Skipped exception maps to SKIPPED,
     * an Error or any other VotingException maps to FAILURE, and the exception message becomes the
     * summary.
     */
    private void postSkippedCheckRun(ECheckRunType type, CheckRun.Builder checkRunBuilder,
            CommitDescriptor schedulingCommit, VotingException votingException) {
        // A null builder means prepareCheckRuns never ran, so nothing was posted; the branches
        // only differ in how loudly this is logged.
        if (checkRunBuilder == null) {
            if (votingException instanceof VotingException.Skipped skippedException) {
                LOGGER.debug(LoggingUtils.INTERACTION,
                        "No clean up required: Skip happened before check run was initialized, indicating that skipping reason '{}' is not reported to the CCP.",
                        skippedException.getReason(), skippedException);
            } else if (votingException instanceof VotingException.Error errorException) {
                LOGGER.error(LoggingUtils.INTERACTION,
                        "Clean up can not proceed, because a non-recoverable error happened before check run was initialized.",
                        errorException);
            } else {
                LOGGER.error(LoggingUtils.INTERACTION,
                        "Clean up can not proceed, because an unexpected exception occurred before the check run builder was initialized.",
                        votingException);
            }
            return;
        }

        // build() is used here only to read the id and status; the builder itself is modified
        // further and sent below.
        CheckRun currentCheckRun = checkRunBuilder.build();
        // Cleanup only applies when the index supplied an id for this commit and type and the run
        // marked the builder in progress, which only setStatusForUnfulfilledRequirements does; a
        // fresh builder starts NEUTRAL and is left alone.
        if (currentCheckRun.id() == null || currentCheckRun.status() != CheckRun.Status.IN_PROGRESS) {
            LOGGER.debug(LoggingUtils.INTERACTION, "No clean up required: No existing check run with status '{}' found.",
                    CheckRun.Status.IN_PROGRESS.name(), votingException);
            return;
        }

        if (votingException instanceof VotingException.Skipped) {
            checkRunBuilder.withConclusion(CheckRun.Conclusion.SKIPPED);
        } else if (votingException instanceof VotingException.Error) {
            checkRunBuilder.withConclusion(CheckRun.Conclusion.FAILURE);
        } else {
            LOGGER.warn(LoggingUtils.INTERACTION,
                    "Check run is still in progress but voting exception '{}' does not inform us about a conclusion. Concluding with '{}'.",
                    votingException.getMessage(), CheckRun.Conclusion.FAILURE.name(), votingException);
            checkRunBuilder.withConclusion(CheckRun.Conclusion.FAILURE);
        }
        // The summary is replaced with the exception message, so any summary a hook wrote before
        // the failure is dropped.
        checkRunBuilder.withOutputSummary(votingException.getMessage());

        // Passing null annotations means no annotation patching happens during cleanup; send
        // failures are logged so that cleanup never throws.
        try {
            sendCheckRun(type, schedulingCommit, checkRunBuilder, null);
        } catch (ServiceCallException | ExecutionCanceledException e) {
            LOGGER.atError().withThrowable(e).log("Concluding check run {} failed.", currentCheckRun::id);
        }
    }

    /**
     * The order is required: builders must exist before the base voting runs the hooks that write
     * into them, and sending happens only after voting completes and the run was not canceled.
     */
    @Override
    protected EVotingState performVoting(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
            throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
        prepareCheckRuns(schedulingParams, input);
        // Exceptions thrown here skip the send step entirely, leaving any posted check run to
        // handleVotingException.
        EVotingState state = super.performVoting(schedulingParams, input);
        verifyNotCanceled();
        // The state from the base voting is returned unchanged; sending does not alter it.
        sendCheckRuns(schedulingParams.schedulingCommit(), schedulingParams.connector());
        return state;
    }

    /**
     * Creates one builder per type, each starting with a NEUTRAL conclusion and carrying the
     * stored id for the scheduling commit if the index has one.
     */
    @VisibleForTesting
    void prepareCheckRuns(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
            throws StorageException {
        // This local shares its name with the field, but the value comes from openCheckRunIndex,
        // which fills the field as well.
        GitHubCheckRunIndex checkRunIndex = openCheckRunIndex();
        String contextIdentifier = getContextIdentifier(schedulingParams.connector());
        findingsCheckRunBuilder = initCheckRun(ECheckRunType.FINDINGS, contextIdentifier, input, schedulingParams,
                checkRunIndex);
        testGapsCheckRunBuilder = initCheckRun(ECheckRunType.TEST_GAPS, contextIdentifier, input, schedulingParams,
                checkRunIndex);
        testCoverageCheckRunBuilder = initCheckRun(ECheckRunType.TEST_COVERAGE, contextIdentifier, input,
                schedulingParams, checkRunIndex);
    }

    /**
     * The check run targets the merge request's source head and links to the merge request details
     * page built by the scheduling link provider.
     */
    private static CheckRun.Builder initCheckRun(ECheckRunType type, String contextIdentifier,
            MergeRequestAnnotationInput input, SchedulingParameters schedulingParams, GitHubCheckRunIndex checkRunIndex)
            throws StorageException {
        CheckRun.Builder checkRunBuilder = CheckRun.builder(type, contextIdentifier, input.mergeRequest.sourceHead,
                        input.createMergeRequestDetailsLink(schedulingParams.linkProvider()))
                .withConclusion(CheckRun.Conclusion.NEUTRAL);

        // When no id is stored for this commit and type, the builder has no id, and
        // postSkippedCheckRun then has nothing to conclude.
        checkRunIndex.readId(schedulingParams.schedulingCommit(), type).ifPresent(checkRunBuilder::withId);

        return checkRunBuilder;
    }

    /**
     * Lazily opens the project-level index and caches it in the field, so repeated calls in one
     * trigger reuse the same instance.
     */
    @VisibleForTesting
    GitHubCheckRunIndex openCheckRunIndex() throws StorageException {
        if (checkRunIndex == null) {
            checkRunIndex = (GitHubCheckRunIndex) openIndexInProject(GitHubCheckRunIndex.class);
        }
        return checkRunIndex;
    }

    /**
     * The given badge goes to the findings check run, while the test gap check run gets its own
     * badge built from the input; the coverage check run gets none.
     */
    @Override
    protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
            String badgeAsMarkdown) {
        // Assumes prepareCheckRuns already ran in this voting pass; otherwise the builders are
        // null or left over from an earlier run.
        findingsCheckRunBuilder.withMarkdownBadge(badgeAsMarkdown);
        testGapsCheckRunBuilder.withMarkdownBadge(
                input.buildTestGapBadgeAsMarkdown(schedulingParams.linkProvider(), appendSizeValuesToMarkdownImage()));
    }

    @Override
    protected boolean shouldAddFindingsVoteOnMergeRequest(SchedulingParameters schedulingParams) {
        return true;
    }

    /**
     * Findings voting for GitHub always goes through the check run;
     * shouldAddFindingsVoteOnMergeRequest returns true unconditionally to allow this.
     */
    @Override
    protected EVotingState addFindingsVote(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
            throws StorageException {
        return createCommitStatusForFindings(schedulingParams, input);
    }

    /**
     * The details text and summary list all added findings, but the conclusion depends only on
     * getAddedFindingsForVoting, so findings excluded from voting still show up without causing
     * ACTION_REQUIRED.
     */
    private EVotingState createCommitStatusForFindings(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) {
        // With findings voting turned off, the builder keeps NEUTRAL and gets no text; the check
        // run is still sent by sendCheckRuns.
        if (!isVotingForFindingsEnabled(schedulingParams.connector())) {
            return EVotingState.VOTED;
        }

        List<TrackedFinding> addedFindings = input.getAddedFindings();
        findingsCheckRunBuilder.withOutputText(createCheckRunOutputDetailsForFindings(addedFindings,
                schedulingParams.linkProvider(), input.ignoreYellowFindingsForVotes));
        findingsCheckRunBuilder.withOutputSummary(
                createVoteOutputSummaryForFindings(addedFindings, input.ignoreYellowFindingsForVotes));

        // An empty voting list gives SUCCESS and VOTED_POSITIVE; one or more findings give
        // ACTION_REQUIRED and VOTED_NEGATIVE.
        if (input.getAddedFindingsForVoting().isEmpty()) {
            findingsCheckRunBuilder.withConclusion(CheckRun.Conclusion.SUCCESS);
            return EVotingState.VOTED_POSITIVE;
        }
        findingsCheckRunBuilder.withConclusion(CheckRun.Conclusion.ACTION_REQUIRED);
        return EVotingState.VOTED_NEGATIVE;
    }

    /**
     * Conclusion rule: any test gap counted by numberOfTestGaps gives ACTION_REQUIRED, zero gives
     * SUCCESS, unless the testing requirements are not yet met.
     */
    @Override
    protected EVotingState addTestGapsVote(TestGapVotingInfo testGapVotingInfo, SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) {
        ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult = testGapVotingInfo.votingRequirementsCheckerResult();
        // Unmet requirements stop the method before any details are written, so the check run
        // shows only the failure reason.
        if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
            return setStatusForUnfulfilledRequirements(testGapsCheckRunBuilder, votingRequirementsCheckerResult);
        }

        testGapsCheckRunBuilder.withOutputText(
                createCheckRunOutputDetailsForTestGaps(testGapVotingInfo.untestedMethods(), schedulingParams.linkProvider()));
        testGapsCheckRunBuilder.withOutputSummary(testGapVotingInfo.toReadableDescription());

        if (testGapVotingInfo.numberOfTestGaps() > 0) {
            testGapsCheckRunBuilder.withConclusion(CheckRun.Conclusion.ACTION_REQUIRED);
            return EVotingState.VOTED_NEGATIVE;
        }

        testGapsCheckRunBuilder.withConclusion(CheckRun.Conclusion.SUCCESS);
        return EVotingState.VOTED_POSITIVE;
    }

    /**
     * Same shape as addTestGapsVote, but the conclusion depends on whether coverage of the changes
     * is above the configured threshold instead of on a gap count.
     */
    @Override
    protected EVotingState addTestCoverageVote(LineCoverageVotingInfo coverageVotingInfo,
            SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) {
        ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult = coverageVotingInfo.votingRequirementsCheckerResult();
        if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
            return setStatusForUnfulfilledRequirements(testCoverageCheckRunBuilder, votingRequirementsCheckerResult);
        }

        // The merge request identifier is passed so that each per-file line can link to that
        // file's coverage detail view.
        testCoverageCheckRunBuilder.withOutputText(
                createCheckRunOutputDetailsForTestCoverage(coverageVotingInfo.lineCoverageChangesPerFile(),
                        input.mergeRequest.identifier.toString(), schedulingParams.linkProvider()));
        testCoverageCheckRunBuilder.withOutputSummary(coverageVotingInfo.toReadableDescription());

        if (!coverageVotingInfo.isCoverageAboveThreshold()) {
            testCoverageCheckRunBuilder.withConclusion(CheckRun.Conclusion.ACTION_REQUIRED);
            return EVotingState.VOTED_NEGATIVE;
        }

        testCoverageCheckRunBuilder.withConclusion(CheckRun.Conclusion.SUCCESS);
        return EVotingState.VOTED_POSITIVE;
    }

    /**
     * The outcome depends on the checker result. BUILD_INCOMPLETE marks the run in progress and
     * returns VOTED_INCOMPLETE_BUILD, WAITING_EXTERNAL_UPLOADS marks it in progress and returns
     * VOTED, and any other unmet result only sets the summary and returns VOTED with the
     * conclusion left NEUTRAL.
     */
    private static EVotingState setStatusForUnfulfilledRequirements(CheckRun.Builder checkRunBuilder,
            ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult) {
        checkRunBuilder.withOutputSummary(votingRequirementsCheckerResult.getFailureReason());
        // Marking the run in progress is also what allows postSkippedCheckRun to conclude it later
        // if voting fails.
        if (votingRequirementsCheckerResult == BUILD_INCOMPLETE
                || votingRequirementsCheckerResult == WAITING_EXTERNAL_UPLOADS) {
            checkRunBuilder.setInProgress();
        }
        if (votingRequirementsCheckerResult == BUILD_INCOMPLETE) {
            return EVotingState.VOTED_INCOMPLETE_BUILD;
        }
        return EVotingState.VOTED;
    }

    /**
     * Builds markdown detail lines, either as one list or, when yellow findings are ignored for
     * voting, split into a red list followed by a list of all other findings, with a blank line
     * between the two when both exist.
     */
    private static String createCheckRunOutputDetailsForFindings(List<TrackedFinding> addedFindings,
            MelnevoCommitLinkProvider linkProvider, boolean ignoreYellowFindingsForVoting) {
        StringBuilder builder = new StringBuilder();
        // An empty input returns a fixed sentence, so GitHub never receives an empty details text.
        if (addedFindings.isEmpty()) {
            builder.append("There are no finding details to show.");
            return builder.toString();
        }

        if (!ignoreYellowFindingsForVoting) {
            addFindingsToCheckRunOutputDetails(builder, "**Findings**\n", addedFindings, linkProvider);
        } else {
            List<TrackedFinding> redFindings = addedFindings.stream()
                    .filter(finding -> finding.getAssessment() == ETrafficLightColor.RED).toList();
            List<TrackedFinding> otherFindings = addedFindings.stream()
                    .filter(finding -> finding.getAssessment() != ETrafficLightColor.RED).toList();

            if (!redFindings.isEmpty()) {
                addFindingsToCheckRunOutputDetails(builder, "**Critical findings to be fixed before merging**\n",
                        redFindings, linkProvider);
            }
            if (!otherFindings.isEmpty()) {
                if (!redFindings.isEmpty()) {
                    builder.append("\n");
                }
                addFindingsToCheckRunOutputDetails(builder, "**Non-critical findings that may be fixed after merging**\n",
                        otherFindings, linkProvider);
            }
        }

        // The length checks in addFindingsToCheckRunOutputDetails keep the text within the limit,
        // so this only guards that logic.
        Preconditions.checkState(builder.length() <= TEXT_FIELD_LIMIT,
                "Details text is longer than text field limit.");
        return builder.toString();
    }

    /**
     * Appends a title and one line per finding until the next line would push the text past 63987
     * characters; at that point it appends the suffix once and stops, dropping the rest of that
     * list.
     */
    private static void addFindingsToCheckRunOutputDetails(StringBuilder builder, String title,
            List<TrackedFinding> findings, MelnevoCommitLinkProvider linkProvider) {
        // The title check matters for the second list: if the first list already filled the text,
        // the second gets only the suffix instead of its title.
        if (builder.length() + title.length() > TEXT_FIELD_LIMIT - AND_MORE_SUFFIX.length()) {
            builder.append(AND_MORE_SUFFIX);
            return;
        }

        builder.append(title);

        for (TrackedFinding finding : findings) {
            String nextLine = "* %s#%s: %s [(view in Melnevo)](%s)\n".formatted(finding.getLocation().getUniformPath(),
                    getTextRegion(finding.getLocation()).startLine(), finding.getMessage(),
                    linkProvider.createFindingsDetailLink(finding.getId()));

            // Example: with 63980 characters written and a 20-character next line, 64000 exceeds
            // 63987, so the suffix is appended and the text ends at 63993 characters.
            if (builder.length() + nextLine.length() > TEXT_FIELD_LIMIT - AND_MORE_SUFFIX.length()) {
                builder.append(AND_MORE_SUFFIX);
                break;
            }

            builder.append(nextLine);
        }
    }

    /**
     * When yellow findings are not ignored, the summary is just the total count. Otherwise red
     * findings and all others are counted separately: 0 red and 3 others give "No" followed by the
     * pluralized critical phrase and " and 3" with the pluralized other phrase, and the second
     * part is left out when no other findings exist.
     */
    private static String createVoteOutputSummaryForFindings(List<TrackedFinding> addedFindings,
            boolean ignoreYellowFindingsForVoting) {
        if (addedFindings.isEmpty()) {
            return "No new findings";
        }

        if (!ignoreYellowFindingsForVoting) {
            return addedFindings.size() + " new " + StringUtils.pluralize("finding", addedFindings.size()) + ".";
        }

        // Each finding is counted in exactly one of the two counts, because the filters use == RED
        // and != RED.
        int redFindingsCount = addedFindings.stream().filter(finding -> finding.getAssessment() == ETrafficLightColor.RED)
                .toList().size();
        int otherFindingsCount = addedFindings.stream()
                .filter(finding -> finding.getAssessment() != ETrafficLightColor.RED).toList().size();

        StringBuilder builder = new StringBuilder();
        if (redFindingsCount == 0) {
            builder.append("No");
        } else {
            builder.append(redFindingsCount);
        }

        builder.append(StringUtils.pluralize(" new critical finding", redFindingsCount));

        if (otherFindingsCount > 0) {
            builder.append(" and ").append(otherFindingsCount)
                    .append(StringUtils.pluralize(" other new finding", otherFindingsCount));
        }

        return builder.toString();
    }

    /**
     * Writes a titled markdown list of untested methods, each line linking to the test gap details
     * for that method's region, and uses the same truncation rule as the findings list.
     */
    private static String createCheckRunOutputDetailsForTestGaps(List<AssessedMethodData> untestedMethods,
            MelnevoCommitLinkProvider linkProvider) {
        StringBuilder builder = new StringBuilder();
        if (untestedMethods.isEmpty()) {
            builder.append("There are no test gap details to show.");
            return builder.toString();
        }

        String nextLine = "**Test Gaps**\n";
        builder.append(nextLine);
        for (AssessedMethodData method : untestedMethods) {
            // The state word is "added" or "changed"; other states give an empty word.
            nextLine = "* %s: Untested %s method `%s` [(view in Melnevo)](%s)\n".formatted(
                    method.getLocation().getUniformPath(), getTestGapStateText(method.getTestGapState()),
                    method.getMethodName(),
                    linkProvider.createTestGapDetailsLink(method.getLocation().getUniformPath(),
                            method.getLocation().getRegion().getStart(), method.getLocation().getRegion().getEnd()));

            if (builder.length() + nextLine.length() > TEXT_FIELD_LIMIT - AND_MORE_SUFFIX.length()) {
                builder.append(AND_MORE_SUFFIX);
                break;
            }

            builder.append(nextLine);
        }

        Preconditions.checkState(builder.length() <= TEXT_FIELD_LIMIT,
                "Details text is longer than text field limit.");
        return builder.toString();
    }

    /**
     * Lists coverage of changed lines per file as a percentage with two decimals, for example
     * 0.8765 becomes "87.65%", and uses the same truncation rule as the other detail lists.
     */
    private static String createCheckRunOutputDetailsForTestCoverage(List<LineCoverageChange> lineCoveragePerFile,
            String mergeRequestId, MelnevoCommitLinkProvider linkProvider) {
        StringBuilder builder = new StringBuilder();
        if (lineCoveragePerFile.isEmpty()) {
            builder.append("There are no test coverage details to show.");
            return builder.toString();
        }

        String nextLine = "**Test Coverage per File**\n";
        builder.append(nextLine);
        for (LineCoverageChange lineCoverageChange : lineCoveragePerFile) {
            // The origin path is passed along with the uniform path so the link can also point to
            // the file's previous location.
            nextLine = "* %s: %.2f%% [(view in Melnevo)](%s)\n".formatted(lineCoverageChange.uniformPath(),
                    lineCoverageChange.coverageOfChanges() * 100,
                    linkProvider.createMergeRequestTestCoverageDetailsLink(mergeRequestId, lineCoverageChange.uniformPath(),
                            lineCoverageChange.originPath()));

            if (builder.length() + nextLine.length() > TEXT_FIELD_LIMIT - AND_MORE_SUFFIX.length()) {
                builder.append(AND_MORE_SUFFIX);
                break;
            }

            builder.append(nextLine);
        }

        Preconditions.checkState(builder.length() <= TEXT_FIELD_LIMIT,
                "Details text is longer than text field limit.");
        return builder.toString();
    }

    /**
     * GitHub uses only the platform-specific mechanism, which here means check run annotations
     * instead of review comments.
     */
    @Override
    protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
            ConnectorConfiguration connector) {
        return EnumSet.of(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
    }

    /**
     * Turns review comments on files in the pull request into annotations. Messages starting with
     * "[Test Gap] " go to the test gap check run and all others go to the findings check run; both
     * arrays are also kept for later patching.
     */
    @Override
    protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
            List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism) {
        List<IReviewComment> filteredReviewComments = filterReviewComments(input, reviewComments);

        // partitioningBy always returns both the true and false keys, so the get calls below never
        // see null, even when a side is empty.
        Map<Boolean, List<CheckRun.CheckRunAnnotation>> findingsAndTestGapAnnotations = createAnnotations(
                filteredReviewComments).stream()
                .collect(Collectors.partitioningBy(annotation -> annotation.message().startsWith("[Test Gap] ")));

        findingsAnnotations = toArray(findingsAndTestGapAnnotations.get(false), CheckRun.CheckRunAnnotation.class);
        addAnnotationsToCheckRun(findingsCheckRunBuilder, findingsAnnotations);

        testGapAnnotations = toArray(findingsAndTestGapAnnotations.get(true), CheckRun.CheckRunAnnotation.class);
        addAnnotationsToCheckRun(testGapsCheckRunBuilder, testGapAnnotations);
    }

    /**
     * Puts only the first batch of up to 50 annotations on the builder; for example 120
     * annotations put entries 0 to 49 here, and sendCheckRun sends the rest after the create call.
     */
    private static void addAnnotationsToCheckRun(CheckRun.Builder checkRunBuilder,
            CheckRun.CheckRunAnnotation[] annotations) {
        CheckRun.CheckRunAnnotation[] annotationsBatch = Arrays.copyOfRange(annotations, 0,
                Math.min(ANNOTATIONS_LIMIT, annotations.length));
        checkRunBuilder.withAnnotations(annotationsBatch);
    }

    /**
     * Lists the issue comments of the pull request and deletes those identified as test gap
     * summary comments, so a new summary can be posted without duplicates.
     */
    @Override
    protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws IOException {
        IssueService issueService = new IssueService(client);
        // The id is cast to int because the issue service takes an int number.
        List<Comment> allComments = issueService.getComments(RepositoryId.createFromId(repositoryName),
                (int) input.mergeRequest.getId());
        // Only Melnevo test gap summary comments are deleted, so other comments on the pull
        // request stay untouched.
        List<Comment> aggregatedMelnevoComments = CollectionUtils.filter(allComments,
                c -> CcpCommentUtils.isMelnevoTestGapSummaryComment(c.getBody()));
        for (Comment comment : aggregatedMelnevoComments) {
            issueService.deleteComment(RepositoryId.createFromId(repositoryName), comment.getId());
        }
    }

    /**
     * Posts the summary as a regular issue comment on the pull request, not as part of a check
     * run.
     */
    @Override
    protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long pullRequestId,
            String commentContent) throws IOException {
        new IssueService(client).createComment(RepositoryId.createFromId(repositoryName), (int) pullRequestId,
                commentContent);
    }

    /**
     * Check runs replace inline comments here, so there are no inline findings comments to remove.
     */
    @Override
    protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ExecutionCanceledException {
        //nothing to do here
    }

    /**
     * As with findings, test gaps are shown as annotations, so there are no inline comments to
     * remove.
     */
    @Override
    protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input)
            throws ServiceCallException, StorageException, ExecutionCanceledException {
        //nothing to do here
    }

    /**
     * Maps each review comment to one annotation in the same order, shortening any text longer
     * than 64000 characters.
     */
    private static List<CheckRun.CheckRunAnnotation> createAnnotations(List<IReviewComment> reviewComments) {
        List<CheckRun.CheckRunAnnotation> annotations = new ArrayList<>();
        for (IReviewComment reviewComment : reviewComments) {
            ElementLocation location = reviewComment.getLocation();
            String commentContent = reviewComment.getText();
            // The text is cut to 63999 characters and one ellipsis character is appended, giving
            // exactly 64000.
            if (commentContent.length() > TEXT_FIELD_LIMIT) {
                commentContent = commentContent.substring(0, TEXT_FIELD_LIMIT - "\u2026".length()) + "\u2026";
            }
            annotations.add(createAnnotation(reviewComment, location, commentContent));
        }

        return annotations;
    }

    /**
     * Only RED and YELLOW assessments can become annotations; any other assessment throws
     * IllegalStateException, which ends addInlineComments.
     */
    private static CheckRun.CheckRunAnnotation createAnnotation(IReviewComment reviewComment, ElementLocation location,
            String commentContent) {
        CheckRun.CheckRunAnnotation.Level level = switch (reviewComment.getAssessment()) {
            case RED -> CheckRun.CheckRunAnnotation.Level.FAILURE;
            case YELLOW -> CheckRun.CheckRunAnnotation.Level.WARNING;
            default -> throw new IllegalStateException(
                    "Can't create a check run annotation from assessment " + reviewComment.getAssessment() + ".");
        };

        // Start and end lines come from the raw lines of a text region location, or 1 and 1 when
        // the location has no text region.
        TextRegion startAndEndLine = getTextRegion(location);
        return new CheckRun.CheckRunAnnotation(location.getUniformPath(), startAndEndLine.startLine(),
                startAndEndLine.endLine(), level, commentContent);
    }

    /**
     * Shared by annotations and findings detail lines; the 1..1 fallback puts file-level findings
     * on the first line.
     */
    private static TextRegion getTextRegion(ElementLocation location) {
        if (location instanceof TextRegionLocation textRegionLocation) {
            return new TextRegion(textRegionLocation.getRawStartLine(), textRegionLocation.getRawEndLine());
        }
        return new TextRegion(1, 1);
    }

    private record TextRegion(int startLine, int endLine) {
    }

    /**
     * Only the two untested states have words; any other state yields an empty string inside the
     * detail line.
     */
    private static String getTestGapStateText(ETestGapState state) {
        return switch (state) {
            case UNTESTED_ADDITION -> "added";
            case UNTESTED_CHANGE -> "changed";
            default -> "";
        };
    }

    /**
     * The warning is routed by comparing the format with the exact test gap limit text; any other
     * format, including a changed wording of that text, sends the warning to the findings check
     * run.
     */
    @Override
    protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage, String warningFormat) {
        if (warningFormat.equals(
                "There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more test gap details.")) {
            testGapsCheckRunBuilder.withCommentLimitWarning(commentLimitWarningExceededMessage);
        } else {
            findingsCheckRunBuilder.withCommentLimitWarning(commentLimitWarningExceededMessage);
        }
    }

    @Override
    protected boolean shouldIncludeTestGapBadge() {
        return false;
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.GITHUB;
    }

    /**
     * The findings check run is always sent. The test gap and coverage runs are sent only when
     * their connector features are enabled, so their builders may be filled but never posted.
     */
    private void sendCheckRuns(CommitDescriptor commit, ConnectorConfiguration connector)
            throws ExecutionCanceledException, ServiceCallException {
        sendCheckRun(ECheckRunType.FINDINGS, commit, findingsCheckRunBuilder, findingsAnnotations);
        // Annotation fields are cleared after use so the next voting pass cannot resend
        // annotations from this one; test gap annotations are cleared even when that run is not
        // sent.
        findingsAnnotations = null;
        if (isTestGapIntegrationEnabled(connector)) {
            sendCheckRun(ECheckRunType.TEST_GAPS, commit, testGapsCheckRunBuilder, testGapAnnotations);
        }
        testGapAnnotations = null;
        if (isVotingForTestCoverageEnabled(connector)) {
            // Coverage runs carry no annotations, so null skips patching.
            sendCheckRun(ECheckRunType.TEST_COVERAGE, commit, testCoverageCheckRunBuilder, null);
        }
    }

    /**
     * Creates the check run, patches the annotations beyond the first batch onto the returned id,
     * and stores that id for the commit and type so later runs reuse it.
     */
    private void sendCheckRun(ECheckRunType type, CommitDescriptor commit, CheckRun.Builder checkRunBuilder,
            CheckRun.CheckRunAnnotation[] annotations) throws ExecutionCanceledException, ServiceCallException {
        CheckRun checkRun = checkRunBuilder.build();
        LOGGER.debug(LoggingUtils.INTERACTION, "Sending check run '{}'.", checkRun);

        // The returned id may be null, and that value is passed on to patching and storing
        // unchanged.
        Long createdCheckRunId = callCheckRunCreationService(checkRun);
        // Patching is needed only above 50 annotations, since the create call already carried the
        // first batch.
        if (annotations != null && annotations.length > ANNOTATIONS_LIMIT) {
            patchRemainingAnnotations(createdCheckRunId, checkRunBuilder, annotations);
        }
        // A failed store is only logged; the check run stays posted, but the next run on this
        // commit will not find its id.
        try {
            openCheckRunIndex().storeId(commit, type, createdCheckRunId);
        } catch (StorageException e) {
            LOGGER.error("Failed to store created check run with id '{}'.", createdCheckRunId);
        }
    }

    /**
     * Keeps only review comments whose uniform path matches a filename changed in the pull
     * request, so annotations only target files in the diff.
     */
    @VisibleForTesting
    protected List<IReviewComment> filterReviewComments(MergeRequestAnnotationInput input,
            List<IReviewComment> reviewComments) {
        try {
            List<CommitFile> pullRequestFiles = new PullRequestService(client)
                    .getFiles(RepositoryId.createFromId(repositoryName), (int) input.mergeRequest.getId());
            Set<String> pullRequestFileNames = mapToSet(pullRequestFiles, CommitFile::getFilename);
            return filter(reviewComments,
                    comment -> pullRequestFileNames.contains(comment.getLocation().getUniformPath()));
        } catch (IOException e) {
            // When fetching the files fails, the empty result means no annotations are posted for
            // either check run, while voting continues.
            LOGGER.error("Fetching the pull request files and filtering the comments to be annotated failed: "
                    + e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Reads the raw connector option and lets the connector descriptor compute the final
     * identifier; the provider and the check run builders both use this value.
     */
    protected static String getContextIdentifier(ConnectorConfiguration connector) {
        String contextIdentifier = connector.getOptionValue("Context identifier");
        return GitHubRepositoryConnectorDescriptor.computeContextIdentifier(contextIdentifier);
    }

    /**
     * Sends the remaining annotations in chunks through update calls, checking for cancellation
     * before each one; for 120 annotations this sends entries 50 to 99, then 100 to 119.
     */
    private void patchRemainingAnnotations(Long checkRunId, CheckRun.Builder checkRunBuilder,
            CheckRun.CheckRunAnnotation[] annotations) throws ExecutionCanceledException {
        for (int startIndex = ANNOTATIONS_LIMIT; startIndex < annotations.length; startIndex += ANNOTATIONS_LIMIT) {
            verifyNotCanceled();
            int endIndex = Math.min(startIndex + ANNOTATIONS_LIMIT, annotations.length);
            CheckRun.CheckRunAnnotation[] nextAnnotationsBatch = Arrays.copyOfRange(annotations, startIndex, endIndex);
            // Each update call builds the whole check run again from the builder, with the next
            // batch set as its annotations.
            checkRunBuilder.withAnnotations(nextAnnotationsBatch);
            callCheckRunUpdateService(checkRunBuilder.build(), checkRunId);
        }
    }

    /**
     * Wraps IOException in ServiceCallException so that callers deal with a single failure type;
     * the result is the id of the created check run.
     */
    @Nullable
    @VisibleForTesting
    Long callCheckRunCreationService(CheckRun checkRun) throws ServiceCallException {
        try {
            return new GitHubCheckRunService(client).createCheckRun(RepositoryId.createFromId(repositoryName),
                    checkRun);
        } catch (IOException e) {
            throw new ServiceCallException(e);
        }
    }

    /**
     * Failures are logged and not rethrown, so one failed batch does not stop the following
     * batches or the id from being stored.
     */
    private void callCheckRunUpdateService(CheckRun updatedCheckRun, Long checkRunId) {
        try {
            new GitHubCheckRunService(client).updateCheckRun(RepositoryId.createFromId(repositoryName), checkRunId,
                    updatedCheckRun);
        } catch (IOException | ServiceCallException e) {
            LOGGER.error("Updating the annotations failed: " + e.getMessage(), e);
        }
    }

}
