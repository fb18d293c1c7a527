/*
 * Publishes merge request analysis results to Bitbucket Cloud: a commit report with annotations on
 * the pull request's source head, a findings commit status, badges and a limit warning in the pull
 * request description, and test gap summary comments. performVoting first builds a fresh report,
 * then calls the inherited voting, then replaces any report on the source head with the prepared
 * one. addFindingsVote writes into that report and addInlineComments prepares its annotations, and
 * both only reach Bitbucket when sendReport runs after super.performVoting. Every Bitbucket call
 * goes through clientHelper, which createMergeRequestProvider must set before any of them.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Merge request voting trigger for builds of Bitbucket cloud repositories.
 */
public class BitbucketCloudMergeRequestAnnotationTrigger
        extends MergeRequestAnnotationTriggerBase<BitbucketCloudPullRequest, MergeRequestBuildJob> {

    /**
     * Start and end markers share one value, and both are passed to the description helpers for
     * the badge block and the limit warning.
     */
    private static final String MARKER_START = "---";
    private static final String MARKER_END = "---";
    /**
     * Null until createMergeRequestProvider runs, and every other Bitbucket call here dereferences
     * it. The provider gets the same instance.
     */
    private BitbucketCloudClientHelper clientHelper;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Rebuilt by prepareReport at the start of each performVoting and changed by addFindingsVote.
     * sendReport then replaces it with the report returned by postCommitReport.
     */
    private BitbucketCloudCommitReport report;

    /**
     * Null until addInlineComments runs. sendReport skips posting annotations when it is null or
     * empty.
     */
    private @Nullable List<BitbucketCloudCommitReportAnnotation> annotations;

    @Override
    protected VotingRecord.EVotingState performVoting(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input)
            throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
        // Must come before super.performVoting because addFindingsVote writes details and state
        // into report. Without it, report would be null on the first run or still hold the
        // previous run's values.
        prepareReport(schedulingParams, input);

        VotingRecord.EVotingState state = super.performVoting(schedulingParams, input);
        try {
            // Any earlier report on the source head is deleted first, so each run leaves exactly
            // one Melnevo report per commit. A ServiceCallException from delete or send becomes
            // a VotingException for the scheduling commit, while the state already computed is
            // still returned on success.
            clientHelper.deleteReport(input.mergeRequest.sourceHead);
            // A cancel here leaves the source head with no report, because the old one is already
            // deleted. ExecutionCanceledException is not caught by the ServiceCallException
            // handler, so it propagates.
            verifyNotCanceled();
            sendReport(input);
        } catch (ServiceCallException e) {
            throw new VotingException.Error(schedulingParams.schedulingCommit(), e);
        }
        return state;
    }

    private void sendReport(MergeRequestAnnotationInput input) throws ServiceCallException {
        // The report is posted before any annotations, and the object Bitbucket returns replaces
        // the local one.
        report = clientHelper.postCommitReport(input.mergeRequest.sourceHead, report);
        // Covers both the case where addInlineComments never ran and the case where it produced no
        // comments, so no empty annotation call is made.
        if (!CollectionUtils.isNullOrEmpty(annotations)) {
            clientHelper.postAnnotations(input.mergeRequest.sourceHead, annotations);
        }
    }

    /**
     * Sets the defaults for a fresh report on every run. State stays PENDING and details stay
     * "Melnevo" unless addFindingsVote overwrites them.
     */
    private void prepareReport(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) {
        report = new BitbucketCloudCommitReport();
        report.setReporter("Melnevo");
        report.setLink(schedulingParams.linkProvider().createMergeRequestDetailsLink(input.mergeRequest.identifier));
        report.setLogoUrl(schedulingParams.linkProvider().createMelnevoNotificationLogoLink());
        report.setData(new ArrayList<>());
        // PENDING is what gets sent when the findings vote never overwrites it.
        report.setReportState(BitbucketCloudCommitReport.EBitbucketCloudReportState.PENDING);
        // A fixed external id, the same on every run for every commit.
        report.setExternalId("melnevo-insights");
        report.setReportType(BitbucketCloudCommitReport.EBitBucketCloudReportType.BUG);
        report.setDetails("Melnevo");
        report.setTitle("Melnevo Insights  ");
    }

    @Override
    protected BitbucketCloudMergeRequestProvider createMergeRequestProvider(
            CommitVotingTriggerBase.SchedulingParameters schedulingParameters)
            throws StorageException, ServiceCallException {
        // The helper is kept in the clientHelper field, so this override has to run before any
        // method below that uses clientHelper.
        GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
        clientHelper = new BitbucketCloudClientHelper(
                getRepositoryPath(schedulingParameters.connector()),
                globalPartition.openGlobalIndex(BitbucketCloudInstallationIndex.class),
                globalPartition.openGlobalIndex(AccessTokenIndex.class)
        );

        return new BitbucketCloudMergeRequestProvider(clientHelper);
    }

    @Override
    protected String buildMergeRequestMarkdownContent(MergeRequestAnnotationInput input,
            MelnevoCommitLinkProvider linkProvider, @Nullable LineCoverageVotingInfo lineCoverageVotingInfo) {
        // Defaults to false. If MetaIndex cannot be opened, the error is logged and the badge
        // table is built as if no requirements connector existed.
        boolean projectHasRequirementsConnector = false;
        try {
            projectHasRequirementsConnector =
                    VotingConnectorUtils.projectHasRequirementsConnector(openIndexInProject(MetaIndex.class), LOGGER);
        } catch (StorageException e) {
            LOGGER.error("Error opening MetaIndex for project, assuming no requirements connector enabled", e);
        }
        return input.buildMergeBadgesAsMarkdownTableBitbucketCloud(linkProvider, projectHasRequirementsConnector);
    }

    @Override
    protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input, String badgeAsMarkdown)
            throws ServiceCallException, StorageException {
        // Fetches the current pull request, so the badge update starts from the description stored
        // on Bitbucket. The callback changes this same object and sends all of it back.
        BitbucketCloudPullRequest pullRequest = clientHelper.getPullRequest(input.mergeRequest.getId());
        // The start and end markers are identical, so the pattern looks for a "---" block that
        // also contains "Open in Melnevo". The non-greedy groups stop at the first closing
        // "---", so only that badge block is matched and other horizontal rules in the description
        // are left alone. DOTALL lets the block span several lines.
        Pattern oldBadgesPattern = Pattern.compile(Pattern.quote(MARKER_START.trim())
                + "[\\S\\n\\r\\s]*?" + Pattern.quote("Open in Melnevo")
                + "[\\S\\n\\r\\s]*?" + Pattern.quote(MARKER_END.trim()), Pattern.DOTALL);
        // The connector's badge position setting is passed through, and the rebuilt description
        // goes to the callback below, which performs the actual update.
        MergeRequestAnnotationUtils.updateDescription(pullRequest.getDescription(),
                badgeAsMarkdown, MARKER_START, MARKER_END, oldBadgesPattern, isBadgeSetToTopPosition(schedulingParams.connector()),
                newDescription -> {
                    pullRequest.setDescription((String) newDescription);
                    clientHelper.putUpdatePullRequest(pullRequest);
                });
    }

    @Override
    protected VotingRecord.EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
            CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
        // The status description is copied into the report details, so the commit status and the
        // report show the same text. Before this point the details stay "Melnevo".
        CommitStatus status = BitbucketUtils.createFindingsCommitStatus(findingsVotingInfo,
                input.createMergeRequestDetailsLink(schedulingParams.linkProvider()));
        clientHelper.postNewCommitStatus(status, input.mergeRequest.sourceHead);
        report.setDetails(status.getDescription());

        // A positive vote maps to PASSED and VOTED_POSITIVE. Every other case falls through to
        // FAILED and VOTED_NEGATIVE.
        if(findingsVotingInfo.isPositiveVote()){
            report.setReportState(BitbucketCloudCommitReport.EBitbucketCloudReportState.PASSED);
            return VotingRecord.EVotingState.VOTED_POSITIVE;
        }
        report.setReportState(BitbucketCloudCommitReport.EBitbucketCloudReportState.FAILED);
        return VotingRecord.EVotingState.VOTED_NEGATIVE;
    }

    @Override
    protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input, List<IReviewComment> reviewComments,
            MergeRequestAnnotationMechanism mechanism) {

        // Nothing is sent here. The comments are only converted, one annotation each, into an
        // unmodifiable list that sendReport posts later. The mechanism argument is not read.
        annotations = reviewComments.stream().map(BitbucketCloudCommitReportAnnotation::fromReviewComment).toList();
        // The supplier defers building the string until debug logging is actually enabled.
        LOGGER.debug("Prepare inline comments: {}", () -> annotations.toString());
    }

    @Override
    protected void deleteExistingTestGapSummaryComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException, JsonSerializationException {
        long pullRequestId = input.mergeRequest.getId();

        // Loads every comment on the pull request and keeps only those whose raw content marks
        // them as test gap summaries. Each of those is then deleted by its id.
        List<BitbucketCloudPullRequestComment> pullRequestComments =
                clientHelper.getAllPullRequestComments(pullRequestId);
        List<BitbucketCloudPullRequestComment> existingAggregatedMelnevoComments =
                CollectionUtils.filter(pullRequestComments,
                        comment -> CcpCommentUtils.isMelnevoTestGapSummaryComment(comment.getRawContent()));

        for (BitbucketCloudPullRequestComment comment : existingAggregatedMelnevoComments) {
            // The comment id is narrowed to int with intValue before it is passed to the delete
            // call.
            clientHelper.deletePullRequestComment(pullRequestId, comment.id().intValue());
        }
    }

    @Override
    protected void postTestGapSummaryComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            long pullRequestId, String commentContent) throws ServiceCallException {
        // Posts the summary as a plain pull request comment.
        clientHelper.postPullRequestComment(pullRequestId, commentContent);
    }

    @Override
    protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
            String commentLimitWarningFormat) throws ServiceCallException, StorageException {
        // Fetches the pull request again, so the warning is merged into the description as it
        // currently stands on Bitbucket. The whole object is then sent back.
        BitbucketCloudPullRequest pullRequest = clientHelper.getPullRequest(input.mergeRequest.getId());
        String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
                commentLimitWarningExceededMessage, pullRequest.getDescription(),
                MARKER_START, MARKER_END, commentLimitWarningFormat);
        pullRequest.setDescription(newDescription);
        clientHelper.putUpdatePullRequest(pullRequest);
    }

    @Override
    protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
            ConnectorConfiguration connector) {
        // Only the platform-specific mechanism is offered, whatever the connector configuration
        // says. The connector argument is not read.
        return EnumSet.of(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
    }

    @Override
    protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(
            CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
        // Deletes the whole commit report on the source head, the same call that performVoting
        // makes before each send.
        clientHelper.deleteReport(input.mergeRequest.sourceHead);
    }

    @Override
    protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(
            CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException {
        // Makes the same report deletion as the findings variant above.
        clientHelper.deleteReport(input.mergeRequest.sourceHead);
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        // Identifies the connector as BITBUCKET.
        return ERepositoryConnector.BITBUCKET;
    }
}
