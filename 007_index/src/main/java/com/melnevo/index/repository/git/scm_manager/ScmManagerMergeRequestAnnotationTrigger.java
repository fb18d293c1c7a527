/*
 * Annotates a Scm-Manager pull request for the framework in MergeRequestAnnotationTriggerBase. It
 * posts inline finding and test gap comments, writes a findings badge, and reports a CI status
 * whose outcome becomes the vote. createMergeRequestProvider must run first, because it fills the
 * client, credentials and repository identifier fields that every other override reads. All
 * cleanup goes through one routine: it lists the pull request's comments, keeps those that match a
 * predicate built from the account's username and the comment text, and deletes each match that
 * has no replies, along with its reply tree. New inline comments are placed using the diff between
 * the source and target branch.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff.Diff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments.PullRequestComment;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link ScmManagerMergeRequestAnnotationTrigger} class implementing
 * {@link MergeRequestAnnotationTriggerBase}. This class annotates Scm-Manager
 * pull requests with inline comments, a findings badge and a CI status.
 */
public class ScmManagerMergeRequestAnnotationTrigger extends
        MergeRequestAnnotationTriggerBase<ScmManagerPullRequests.PullRequest, MergeRequestBuildJob> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Scm-Manager REST client, created anew in each createMergeRequestProvider call. It stays null
     * until that call has run, so any other override called earlier fails.
     */
    private ScmManagerClient client;

    /**
     * Holds the account whose username the comment filters compare against each comment's author
     * id.
     */
    private ExternalCredentials credentials;

    /**
     * Parsed from the connector's repository name and passed to every client call, so each request
     * addresses the same repository as the provider.
     */
    private PlatformRepositoryIdentifier repositoryIdentifier;

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.SCM_MANAGER;
    }

    @Override
    protected MergeRequestProvider<ScmManagerPullRequests.PullRequest, MergeRequestBuildJob> createMergeRequestProvider(
            CommitVotingTriggerBase.SchedulingParameters schedulingParameters)
            throws StorageException {
        // Credentials are kept in a field because the comment filters compare each comment
        // author's id with this username to recognise comments posted by Melnevo.
        credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
                indexLayer.openGlobalStorageSystem());
        client = new ScmManagerClient(credentials, LOGGER);
        String repositoryName = getRepositoryName(schedulingParameters.connector());
        // The same repository name is parsed again inside ScmManagerMergeRequestProvider, so the
        // trigger and the provider address the same repository.
        repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryName(repositoryName);
        return new ScmManagerMergeRequestProvider(repositoryName, client);
    }

    @Override
    protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                           MergeRequestAnnotationInput input,
                                           String badgeAsMarkdown)
            throws ServiceCallException {
        // Writes the badge markdown for this pull request id.
        // addLineCommentLimitWarningToDescription later reads this badge back to append its
        // warning.
        client.updateFindingsBadge(repositoryIdentifier, input.mergeRequest.getId(), badgeAsMarkdown);
    }

    @Override
    protected VotingRecord.EVotingState addFindingsVote(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                        MergeRequestAnnotationInput input)
            throws ServiceCallException {
        // The CI status is sent before it is inspected. If putCiStatus throws, no vote state is
        // returned and the exception reaches the caller.
        ScmManagerCiStatus.CiStatus status = ScmManagerUtils.buildCiStatus(input, schedulingParams.linkProvider());
        client.putCiStatus(repositoryIdentifier, status, input.mergeRequest.getId());

        // Only the exact string SUCCESS counts as a positive vote. Any other value, including a
        // lower-case 'success', yields VOTED_NEGATIVE.
        if (status.getStatus().equals("SUCCESS")) {
            return VotingRecord.EVotingState.VOTED_POSITIVE;
        }
        return VotingRecord.EVotingState.VOTED_NEGATIVE;
    }

    @Override
    protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                     MergeRequestAnnotationInput input,
                                     List<IReviewComment> reviewComments,
                                     MergeRequestAnnotationTriggerBase.MergeRequestAnnotationMechanism mechanism)
            throws ServiceCallException {
        // Old finding and inline test gap comments are removed before posting, so a rerun replaces
        // them instead of adding duplicates. Alert comments and test gap summaries match neither
        // predicate and remain.
        deleteExistingMelnevoComments(input, comment -> isFindingComment(comment) || isMarkdownTestGapComment(comment));
        postNewMelnevoComments(input, reviewComments);
    }


    @Override
    protected void deleteExistingTestGapSummaryComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                        MergeRequestAnnotationInput input)
            throws ServiceCallException {
        // Only summary comments match here. Inline test gap comments are left to addInlineComments
        // and the limit cleanup.
        deleteExistingMelnevoComments(input, this::isListOfMarkdownTestGapComments);
    }

    @Override
    protected void postTestGapSummaryComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                             long pullRequestId, String commentContent)
            throws ServiceCallException {
        // The comment is built from the text alone, with no file or line position, and is posted
        // to the pull request id given by the caller.
        client.postPullRequestComment(repositoryIdentifier, pullRequestId, new PullRequestComment(commentContent));
    }

    @Override
    protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                           MergeRequestAnnotationInput input,
                                                           String commentLimitWarningExceededMessage,
                                                           String commentLimitWarningFormat) throws ServiceCallException {
        // Reads the current badge back from the server, so the warning is added to whatever
        // addBadgesToMergeRequest wrote. The warning is separated from it by a newline, and the
        // whole text is written back.
        String badgeAsMarkdown = client.getFindingsBadeAsMarkdown(repositoryIdentifier,
                input.mergeRequest.getId());
        badgeAsMarkdown = badgeAsMarkdown + "\n" + commentLimitWarningExceededMessage;
        client.updateFindingsBadge(repositoryIdentifier, input.mergeRequest.getId(),
                badgeAsMarkdown);
    }


    @Override
    protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
            ConnectorConfiguration connector) {
        // The connector argument is ignored: every Scm-Manager pull request is annotated with
        // inline comments only.
        return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
    }

    @Override
    protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(
            CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
            throws ServiceCallException {
        // Once the limit is exceeded, removes inline finding comments. Inline test gap comments
        // are removed by the next override through a separate predicate.
        deleteExistingMelnevoComments(input, this::isFindingComment);

    }

    @Override
    protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(
            CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
            throws ServiceCallException {
        deleteExistingMelnevoComments(input, this::isMarkdownTestGapComment);
    }


    /**
     * To delete comments that were made by Melnevo.
     */
    private void deleteExistingMelnevoComments(MergeRequestAnnotationInput input,
                                                 Predicate<PullRequestComment> commentFilter)
            throws ServiceCallException {
        // Comments are fetched once, up front. Deletions made later in the loop do not change the
        // list being iterated. If this fetch fails, nothing is deleted.
        List<PullRequestComment> existingComments = client.getPullRequestComments(repositoryIdentifier,
                input.mergeRequest.getId());
        List<PullRequestComment> melnevoComments = CollectionUtils.filter(existingComments, commentFilter);

        for (PullRequestComment comment : melnevoComments) {

            List<PullRequestComment> replies = comment.getEmbeddedPullRequestComments().getReplies();
            // A Melnevo comment that has replies is kept together with its whole thread, so a
            // later run can leave both an old comment and its freshly posted successor.
            if (replies != null && !replies.isEmpty()) {
                // Don't delete comments that are already being responded to
                continue;
            }

            // Only comments with a null or empty reply list reach this call.
            deleteComment(input.mergeRequest.getId(), comment);
        }
    }

    /**
     * To check whether the given comment is a findings comment made by Melnevo.
     */
    private boolean isFindingComment(PullRequestComment comment) {
        // Counts as a finding comment any comment by the Melnevo account that is neither an
        // alert nor a test gap comment, so manual comments posted with the same account are
        // deleted too.
        return comment.getAuthor().id().equals(credentials.username) && !isCommitAlertComment(comment)
                && !isMarkdownTestGapComment(comment);
    }

    /**
     * To check whether the given comment is a commit alert comment made by Melnevo (prefixed with "**[Alert]**").
     */
    private boolean isCommitAlertComment(PullRequestComment comment) {
        // The prefix must include the space after the bold tag. '**[Alert]**' followed directly by
        // text, or a comment by another author, does not match.
        return comment.getAuthor().id().equals(credentials.username)
                && comment.getComment().startsWith("**[Alert]** ");
    }

    /**
     * To check whether the given comment is an untested finding comment made by Melnevo for the given MR.
     */
    private boolean isMarkdownTestGapComment(PullRequestComment comment) {
        // CcpCommentUtils decides from the text whether this is a test gap comment. This method
        // only adds the check that the author is the configured account.
        return comment.getAuthor().id().equals(credentials.username)
                && CcpCommentUtils.isMarkdownMelnevoTestGapComment(comment.getComment());
    }

    /**
     * To check whether the given comment is a summary of untested findings made by Melnevo for the given MR.
     */
    private boolean isListOfMarkdownTestGapComments(PullRequestComment comment) {
        // Mirrors isMarkdownTestGapComment but matches summary comments. A summary is therefore
        // never counted as an inline test gap comment, unless CcpCommentUtils accepts the same
        // text for both.
        return comment.getAuthor().id().equals(credentials.username)
                && CcpCommentUtils.isMelnevoTestGapSummaryComment(comment.getComment());
    }

    /**
     * To delete comment and children comment.
     */
    private void deleteComment(long mergeRequestId, PullRequestComment comment)
            throws ServiceCallException {
        // Deletes depth-first. Each reply's own replies go before the reply, and all replies go
        // before the parent, so no comment is deleted while it still has children. A null reply
        // list counts as none.
        List<PullRequestComment> replies = comment.getEmbeddedPullRequestComments().getReplies();
        if (replies != null) {
            for (PullRequestComment reply : replies) {
                deleteComment(mergeRequestId, reply);
            }
        }

        client.deletePullRequestComment(repositoryIdentifier, mergeRequestId, comment.getId());
    }

    private void postNewMelnevoComments(MergeRequestAnnotationInput input,
                                          List<IReviewComment> reviewComments)
            throws ServiceCallException {

        // The diff between the source and target branch lets createInlineCommentsFromFindings tie
        // findings to lines of the change. If the diff request fails, it throws before anything is
        // posted.
        Diff diff = client.getPullRequestDiff(repositoryIdentifier, input.mergeRequest.sourceBranch,
                input.mergeRequest.targetBranch);

        List<PullRequestComment> commentsToBeAdded = ScmManagerUtils.createInlineCommentsFromFindings(reviewComments,
                diff);

        // Comments are posted one at a time in the order createInlineCommentsFromFindings returned
        // them.
        for (PullRequestComment comment : commentsToBeAdded) {
            try {
                client.postPullRequestComment(repositoryIdentifier, input.mergeRequest.getId(), comment);
            } catch (ServiceCallException e) {
                // A failed post is logged and skipped, so the remaining comments are still sent.
                // The caller gets no exception for it.
                LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
            }
        }
    }
}
