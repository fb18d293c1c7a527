/*
 * Posts analysis results onto SCM-Manager pull requests through ScmManagerClient: a findings badge
 * in the description, a CI status as the vote, inline comments for findings and test gaps, and a
 * test gap summary comment. createMergeRequestProvider sets the client, credentials and repository
 * identifier fields, and the other methods read them, so it has to run first on an instance.
 * Earlier comments are recognised by an author matching the account username plus checks on their
 * text. They are removed before new ones are posted, and a comment that has replies is kept.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus.CiStatus;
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
 * Pull request annotation trigger that annotates pull requests in ScmManager
 * with Melnevo findings.
 */
public class ScmManagerMergeRequestAnnotationTrigger extends
        MergeRequestAnnotationTriggerBase<ScmManagerPullRequests.PullRequest, MergeRequestBuildJob> {

    /**
     * Also handed to the ScmManagerClient built in createMergeRequestProvider, so client messages
     * go to this logger.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set in createMergeRequestProvider and null until then.
     */
    private ScmManagerClient client;

    /**
     * The username of this account is what marks a pull request comment as written by this trigger
     * in the isXxxComment checks.
     */
    private ExternalAccount credentials;

    /**
     * Parsed once from the connector's repository path and passed to each client call in this
     * class.
     */
    private PlatformRepositoryIdentifier repositoryIdentifier;

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.SCM_MANAGER;
    }

    @Override
    protected MergeRequestProvider<ScmManagerPullRequests.PullRequest, MergeRequestBuildJob> createMergeRequestProvider(
            SchedulingParameters schedulingParameters) throws StorageException {
        // Credentials come from the connector configuration and the global storage; their username
        // is later compared with comment authors.
        credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
                indexLayer.openGlobalStorageSystem());
        client = new ScmManagerClient(credentials, LOGGER);
        // One path feeds both the identifier used by this class and the provider, so both address
        // the same repository.
        String repositoryPath = getRepositoryPath(schedulingParameters.connector());
        repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
        return new ScmManagerMergeRequestProvider(repositoryPath, client);
    }

    @Override
    protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
            String badgeAsMarkdown) throws ServiceCallException {
        // Replaces the findings badge of this pull request with the given markdown.
        client.updateFindingsBadge(repositoryIdentifier, input.mergeRequest.getId(), badgeAsMarkdown);
    }

    @Override
    protected EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
            SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
        // The CI status carries the vote and a link to the merge request details page built by the
        // scheduling link provider.
        CiStatus status = ScmManagerUtils.buildCiStatus(findingsVotingInfo,
                input.createMergeRequestDetailsLink(schedulingParams.linkProvider()));
        client.putCiStatus(repositoryIdentifier, status, input.mergeRequest.getId());
        // The returned state follows findingsVotingInfo, not any server reply; a failed put throws
        // before this line is reached.
        return findingsVotingInfo.isPositiveVote() ? EVotingState.VOTED_POSITIVE : EVotingState.VOTED_NEGATIVE;
    }

    @Override
    protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
            List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism)
            throws ServiceCallException {

        // Old finding comments and inline test gap comments are removed before posting, because
        // posting first would let the new comments match these filters and be deleted too. The
        // cast gives the method reference a Predicate type so that or can be called on it.
        deleteExistingMelnevoComments(input, ((Predicate<PullRequestComment>) this::isFindingComment).or(
                this::isMarkdownTestGapComment));
        postNewMelnevoComments(input, reviewComments);
    }

    @Override
    protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException {
        // Only summary comments match here; inline test gap comments are checked by
        // isMarkdownTestGapComment instead.
        deleteExistingMelnevoComments(input, this::isListOfMarkdownTestGapComments);
    }

    @Override
    protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long pullRequestId,
            String commentContent) throws ServiceCallException {
        // Posted as a plain pull request comment with only its text, not tied to a file line.
        client.postPullRequestComment(repositoryIdentifier, pullRequestId, new PullRequestComment(commentContent));
    }

    @Override
    protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
            String commentLimitWarningFormat) throws ServiceCallException {
        // Read-modify-write: the current badge is fetched, the warning is appended on a new line,
        // and the whole text is written back, so two calls append the warning twice.
        String badgeAsMarkdown = client.getFindingsBadeAsMarkdown(repositoryIdentifier, input.mergeRequest.getId());
        badgeAsMarkdown += "\n" + commentLimitWarningExceededMessage;
        client.updateFindingsBadge(repositoryIdentifier, input.mergeRequest.getId(), badgeAsMarkdown);
    }

    @Override
    protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
            ConnectorConfiguration connector) {
        // Inline comments are the only mechanism offered, whatever the connector configuration
        // holds.
        return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
    }

    @Override
    protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException {
        // Unlike addInlineComments, this leaves inline test gap comments in place.
        deleteExistingMelnevoComments(input, this::isFindingComment);
    }

    @Override
    protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException {
        // Counterpart of the method above: only inline test gap comments are removed, finding
        // comments stay.
        deleteExistingMelnevoComments(input, this::isMarkdownTestGapComment);
    }

    /**
     * Fetches all comments of the pull request, keeps those accepted by commentFilter, and deletes
     * each kept one that has no replies, so a thread someone has answered survives.
     */
    private void deleteExistingMelnevoComments(MergeRequestAnnotationInput input,
            Predicate<PullRequestComment> commentFilter) throws ServiceCallException {
        List<PullRequestComment> existingComments;
        existingComments = client.getPullRequestComments(repositoryIdentifier, input.mergeRequest.getId());

        List<PullRequestComment> melnevoComments = CollectionUtils.filter(existingComments, commentFilter);

        for (PullRequestComment comment : melnevoComments) {
            // A null reply list is treated the same as an empty one.
            List<PullRequestComment> replies = comment.getEmbeddedPullRequestComments().getReplies();
            if (replies == null || replies.isEmpty()) {
                deleteComment(input.mergeRequest.getId(), comment);
            }
        }
    }

    /**
     * A finding comment is any comment by this account that is neither a commit alert nor an
     * inline test gap comment; for example, a comment by the account whose text starts with
     * "**[Alert]** " is not one.
     */
    private boolean isFindingComment(PullRequestComment comment) {
        return comment.getAuthor().id().equals(credentials.username)
                && !isCommitAlertComment(comment) && !isMarkdownTestGapComment(comment);
    }

    private boolean isCommitAlertComment(PullRequestComment comment) {
        // Recognised only by author and the fixed "**[Alert]** " prefix at the very start of the
        // text, including the trailing space.
        return comment.getAuthor().id().equals(credentials.username) && comment.getComment().startsWith("**[Alert]** ");
    }

    private boolean isMarkdownTestGapComment(PullRequestComment comment) {
        return comment.getAuthor().id().equals(credentials.username)
                && CcpCommentUtils.isMarkdownMelnevoTestGapComment(comment.getComment());
    }

    /**
     * Matches test gap summary comments by this account, as decided by CcpCommentUtils.
     */
    private boolean isListOfMarkdownTestGapComments(PullRequestComment comment) {
        return comment.getAuthor().id().equals(credentials.username)
                && CcpCommentUtils.isMelnevoTestGapSummaryComment(comment.getComment());
    }

    /**
     * Replies are deleted depth-first before the comment itself, so each child is gone before its
     * parent is removed.
     */
    private void deleteComment(long mergeRequestId, PullRequestComment comment) throws ServiceCallException {
        List<PullRequestComment> replies = comment.getEmbeddedPullRequestComments().getReplies();
        if (replies != null) {
            for (PullRequestComment reply : replies) {
                deleteComment(mergeRequestId, reply);
            }
        }
        client.deletePullRequestComment(repositoryIdentifier, mergeRequestId, comment.getId());
    }

    private void postNewMelnevoComments(MergeRequestAnnotationInput input, List<IReviewComment> reviewComments)
            throws ServiceCallException {
        Diff diff;
        // The diff between source and target branch is handed to createInlineCommentsFromFindings
        // together with the review comments to build the inline comments.
        diff = client.getPullRequestDiff(repositoryIdentifier, input.mergeRequest.sourceBranch,
                input.mergeRequest.targetBranch);

        List<PullRequestComment> commentsToBeAdded = ScmManagerUtils.createInlineCommentsFromFindings(reviewComments,
                diff);
        for (PullRequestComment comment : commentsToBeAdded) {
            // A failed post is logged and skipped so the remaining comments are still posted;
            // these failures do not leave the method.
            try {
                client.postPullRequestComment(repositoryIdentifier, input.mergeRequest.getId(), comment);
            } catch (ServiceCallException e) {
                LOGGER.error("Posting pull request comment failed: " + e.getMessage(), e);
            }
        }
    }
}
