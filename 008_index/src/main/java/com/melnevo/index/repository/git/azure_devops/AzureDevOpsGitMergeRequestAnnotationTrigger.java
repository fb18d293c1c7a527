/*
 * Writes analysis results back to an Azure DevOps pull request in four ways. It posts a build
 * status that carries the findings vote, syncs inline comment threads per file and start line, and
 * keeps badges or a line-comment limit warning between two markdown comment markers in the
 * description. createMergeRequestProvider stores the client in a field that every other override
 * reads, so it has to run before any of them. For inline comments, existing Melnevo threads are
 * indexed by finding id or by normalized test gap text; each new thread then updates, skips or
 * consumes its match, and the unmatched threads left over are resolved as fixed. When the comment
 * limit is exceeded, Melnevo comments without replies are deleted, and threads with replies are
 * closed instead.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.comments.ReviewCommentResolutionReasonProvider;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDescriptionDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestStatusDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestThreadDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitStatusContextDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitThreadCommentDto;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Updates Azure DevOps (Git) pull requests with Melnevo results. */
public class AzureDevOpsGitMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> {

	/**
	 * Handed to every AzureDevOpsGitClient built by this trigger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set by createMergeRequestProvider and used by all other overrides and helpers. It stays null
	 * until that method has run, and each call replaces it with a client for the current
	 * connector's repository.
	 */
	private AzureDevOpsGitClient client;

    /**
     * Resolves the connector's external account through the global storage system and derives the
     * repository path from the connector. It then builds one client that the returned provider and
     * this trigger's later calls share.
     */
    @Override
    protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(CommitVotingTriggerBase.SchedulingParameters schedulingParameters)
            throws StorageException {
        ExternalAccount credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
                indexLayer.openGlobalStorageSystem());
        String repositoryPath = getRepositoryPath(schedulingParameters.connector());
        client = new AzureDevOpsGitClient(credentials, repositoryPath, StorageException::new, LOGGER);
        return new AzureDevOpsGitMergeRequestProvider(repositoryPath, client);
    }

    @Override
    protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException {
        // Only comments whose content is recognised as findings comments are affected; test gap
        // comments in the same threads are kept.
        deleteInlineCommentsAfterCommentLimitExceeded(input,
                comment -> CcpCommentUtils.isMelnevoFindingsComment(comment.getContent()));
    }

    @Override
    protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
            MergeRequestAnnotationInput input) throws ServiceCallException {
        // Mirror of the findings variant: only comments recognised as markdown test gap comments
        // are removed, or have their thread closed.
        deleteInlineCommentsAfterCommentLimitExceeded(input,
                comment -> CcpCommentUtils.isMarkdownMelnevoTestGapComment(comment.getContent()));
    }

    /**
     * Goes through the unresolved Melnevo threads and removes only the comments matching the
     * filter, so findings comments and test gap comments can be cleared separately. Resolved
     * threads are left as they are.
     */
    private void deleteInlineCommentsAfterCommentLimitExceeded(MergeRequestAnnotationInput input,
                                                               Predicate<AzureDevOpsGitThreadCommentDto> filter) throws ServiceCallException {
        String repositoryPath = client.getRepositoryPath();
        // The pull request is fetched, and the id reported on the returned DTO is the int used for
        // all thread calls below.
        int pullRequestId = client.getPullRequest(input.mergeRequest.getId()).getId();
        List<AzureDevOpsGitPullRequestThreadDto> melnevoThreads = client.getMelnevoThreads(repositoryPath, pullRequestId);
        for(AzureDevOpsGitPullRequestThreadDto thread : melnevoThreads) {
            // Resolved threads are skipped, so comments under an already resolved discussion are
            // never deleted.
            if(thread.isResolved()) {
                continue;
            }
            // An empty filter result leaves the thread untouched.
            List<AzureDevOpsGitThreadCommentDto> melnevoComments = CollectionUtils.filter(thread.getComments(), filter);
            deleteInlineComments(repositoryPath, pullRequestId, thread, melnevoComments,
                    "The number of line comments exceeds the configured limit so that this comment is no longer updated and may be outdated.");
        }
    }

    /**
     * Deletes each listed comment that nothing in the thread replies to. A comment with replies is
     * not deleted; instead the whole thread is closed with the given message, so the discussion
     * stays visible. Example: comments 1 and 2, where comment 3 replies to 2, give a delete of 1
     * and a close of the thread for 2.
     */
    private void deleteInlineComments(String repositoryPath, int pullRequestId,
                                      AzureDevOpsGitPullRequestThreadDto thread, List<AzureDevOpsGitThreadCommentDto> melnevoComments,
                                      String resolutionMessage) throws ServiceCallException {
        for(AzureDevOpsGitThreadCommentDto melnevoComment : melnevoComments) {
            // Replies are looked up among all comments of the thread, not just the listed ones, so
            // a reply from anyone keeps the comment.
            if(!hasReplies(melnevoComment.getId(), thread.getComments())) {
                client.deletePullRequestComment(repositoryPath, pullRequestId, thread.getId(), melnevoComment);
                continue;
            }
            // The status "closed" differs from the "fixed" used when a finding disappears.
            // resolvePullRequestThread returns at once if the thread object already reports being
            // resolved.
            resolvePullRequestThread(repositoryPath, pullRequestId, thread, "closed", resolutionMessage);
        }
    }

    /**
     * Fetches the current description and has the warning compiled inside the same start and end
     * markers that the badge code uses, so both share one Melnevo section. The whole compiled
     * description is then written back.
     */
    @Override
    protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                           MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
                                                           String commentLimitWarningFormat) throws ServiceCallException {
        AzureDevOpsGitPullRequestDto pullRequest = client.getPullRequest(input.mergeRequest.getId());
        String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(commentLimitWarningExceededMessage,
                pullRequest.getDescription(), "[//]: # (Melnevo start)", "[//]: # (Melnevo end)",
                commentLimitWarningFormat);
        client.updatePullRequestDescription(client.getRepositoryPath(), pullRequest.getId(),
                new AzureDevOpsGitPullRequestDescriptionDto(newDescription));
    }

    /**
     * Inline comments are the only mechanism, whatever the connector configuration holds.
     */
    @Override
    protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(ConnectorConfiguration connector) {
        return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
    }

    /**
     * Reads the current description and hands the badge, the shared markers and the connector's
     * top-position setting to the utility. The callback given to it writes any new description
     * back through the client.
     */
    @Override
    protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
            String badgeAsMarkdown) throws ServiceCallException, StorageException {
        AzureDevOpsGitPullRequestDto pullRequest = client.getPullRequest(input.mergeRequest.getId());
        MergeRequestAnnotationUtils.updateDescription(pullRequest.getDescription(), badgeAsMarkdown,
                "[//]: # (Melnevo start)", "[//]: # (Melnevo end)", isBadgeSetToTopPosition(schedulingParams.connector()),
                newDescription -> client.updatePullRequestDescription(client.getRepositoryPath(), pullRequest.getId(),
                        new AzureDevOpsGitPullRequestDescriptionDto(newDescription)));

    }

    @Override
    protected VotingRecord.EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
                                                        CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
        // The vote is expressed as a pull request status, built by postBuildStatus.
        return postBuildStatus(findingsVotingInfo, schedulingParams.linkProvider(), input);
    }

    /**
     * Counts the pull request's iterations and builds a status whose target URL is the merge
     * request details link, then posts it. The returned voting state comes from the same
     * isPositiveVote flag that chose the status state, so the record and the posted status agree.
     */
    private VotingRecord.EVotingState postBuildStatus(FindingsVotingInfo findingsVotingInfo,
                                                      MelnevoCommitLinkProvider linkProvider, MergeRequestAnnotationInput input)
            throws ServiceCallException {
        long pullRequestId = input.mergeRequest.getId();
        int pullRequestIterationsCount = client.getPulLRequestIterationsCount(pullRequestId);
        AzureDevOpsGitPullRequestStatusDto pullRequestStatus = createPullRequestStatus(findingsVotingInfo,
                input.createMergeRequestDetailsLink(linkProvider), pullRequestIterationsCount);
        client.createPullRequestStatus(client.getRepositoryPath(), (int)input.mergeRequest.getId(), pullRequestStatus);
        return findingsVotingInfo.isPositiveVote() ? VotingRecord.EVotingState.VOTED_POSITIVE
                : VotingRecord.EVotingState.VOTED_NEGATIVE;
    }

    private static AzureDevOpsGitPullRequestStatusDto createPullRequestStatus (FindingsVotingInfo findingsVotingInfo,
                                                                               String targetUrl, int iterationsCount) {
        // Only two states are produced: a positive vote gives "succeeded", and any other gives
        // "failed".
        String state = findingsVotingInfo.isPositiveVote() ? "succeeded" : "failed";
        String description = findingsVotingInfo.getTitle();
        // The genre "Melnevo" and the name "melnevo-findings" identify this status, so posting
        // again should act on the same status context instead of adding an unrelated one.
        return new AzureDevOpsGitPullRequestStatusDto(state, description,
                new AzureDevOpsGitStatusContextDto("Melnevo", "melnevo-findings"),
                targetUrl, iterationsCount);
    }

    /**
     * Hands all review comments to updatePullRequestThreads together with the source commit. The
     * commit is needed only for the resolution messages of threads that no longer match.
     */
    @Override
    protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
                                     List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism)
            throws ServiceCallException {
        String repositoryPath = client.getRepositoryPath();
        int pullRequestId = (int)input.mergeRequest.getId();
        updatePullRequestThreads(reviewComments, repositoryPath, pullRequestId, input.sourceCommit);
    }

    /**
     * Works only on aggregated test gap threads. In each unresolved thread, comments without
     * replies are deleted, and a thread with any replied-to comment is closed.
     */
    @Override
    protected void deleteExistingTestGapSummaryComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
                                                        MergeRequestAnnotationInput input) throws ServiceCallException {
        String repositoryPath = client.getRepositoryPath();
        int pullRequestId = (int)input.mergeRequest.getId();
        List<AzureDevOpsGitPullRequestThreadDto> existingThreads = client.getMelnevoAggregatedTestGapThreads(repositoryPath, pullRequestId);
        for(AzureDevOpsGitPullRequestThreadDto thread : existingThreads) {
            if(thread.isResolved()) {
                continue;
            }
            // All comments in an aggregated test gap thread are treated as Melnevo comments;
            // there is no filtering by content here.
            deleteInlineComments(repositoryPath, pullRequestId, thread, thread.getComments(),
                    "This comment is no longer valid and may be outdated.");
        }
    }

    /**
     * Starts a fresh thread holding the summary text. It does not go through the matching in
     * updatePullRequestThreads.
     */
    @Override
    protected void postTestGapSummaryComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams, long pullRequestId,
                                             String commentContent) throws ServiceCallException {
        client.createPullRequestThread(client.getRepositoryPath(), (int)pullRequestId, new AzureDevOpsGitPullRequestThreadDto(commentContent, null));
    }

    /** Check if a comment has replies. In Azure DevOps, replies have parentCommentId set to the ID of the parent comment. */
    private static boolean hasReplies(int id, List<AzureDevOpsGitThreadCommentDto> melnevoComments) {
        // Only direct replies count: a match needs some comment whose parent id equals the given
        // id. An empty list gives false.
        return melnevoComments.stream().anyMatch(comment -> comment.getParentCommentId() == id);
    }

    /**
     * Builds lookup maps from the existing Melnevo threads, matches each new thread against them
     * and removes every match. Whatever is left over afterwards is treated as outdated and
     * resolved. If two existing threads share a finding id or a normalised test gap text, the
     * later one replaces the earlier in the map and is the only one tracked.
     */
    private void updatePullRequestThreads(List<IReviewComment> reviewComments, String repositoryPath,
            int pullRequestId, CommitDescriptor sourceCommit)
            throws ServiceCallException {
        List<AzureDevOpsGitPullRequestThreadDto> melnevoThreads = client.getMelnevoThreads(repositoryPath, pullRequestId);
        Map<String, AzureDevOpsGitPullRequestThreadDto> findingsIdToThread = new HashMap<>();
        Map<String, AzureDevOpsGitPullRequestThreadDto> normalisedExistingTestGapComments = new HashMap<>();
        // A thread whose first comment carries a finding id goes only into the finding map;
        // otherwise it is indexed by its normalized test gap text if it has one. Threads matching
        // neither are never updated or resolved here.
        for (AzureDevOpsGitPullRequestThreadDto thread : melnevoThreads) {
            String melnevoComment = getFirstCommentContentOfMelnevoThread(thread);
            Optional<String> findingId = CcpCommentUtils.extractFindingIdFromComment(melnevoComment);
            findingId.ifPresent(s -> findingsIdToThread.put(s, thread));
            if (findingId.isPresent()) {
                continue;
            }
            Optional<String> normalisedTestGapComment = CcpCommentUtils
                    .extractNormalizedTestGapComment(melnevoComment);
            normalisedTestGapComment
                    .ifPresent(comment -> normalisedExistingTestGapComments.put(comment, thread));
        }

        // Each new thread consumes its match from a map, so after this loop the maps hold only
        // existing threads with no counterpart.
        for (AzureDevOpsGitPullRequestThreadDto newThread : createPullRequestThreads(reviewComments, repositoryPath, pullRequestId)) {
            updateOrCreatePullRequestThread(newThread, findingsIdToThread, normalisedExistingTestGapComments, repositoryPath, pullRequestId);
        }

        // Resolution must come after all matching; running it earlier would close threads that the
        // current findings still cover.
        resolvePullRequestThreads(findingsIdToThread, normalisedExistingTestGapComments, sourceCommit, repositoryPath, pullRequestId);
    }

    private List<AzureDevOpsGitPullRequestThreadDto> createPullRequestThreads(List<IReviewComment> reviewComments,
                                                                              String repositoryPath, int pullRequestId) throws ServiceCallException {
        List<AzureDevOpsGitPullRequestThreadDto> threadsToBeAdded = new ArrayList<>();
        // A set makes the per-comment membership test constant time.
        Set<String> pullRequestFiles = new HashSet<>(client.getPullRequestFiles(repositoryPath, pullRequestId));
        Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
                .filter(comment -> pullRequestFiles.contains(comment.getLocation().getUniformPath()))
                .collect(Collectors.groupingBy(commentProvider -> commentProvider.getLocation().getUniformPath()));

        // groupingBy collects into a HashMap here, so the order in which files' threads are added
        // is unspecified.
        pathToFindings.forEach((path, reviewCommentsForPath) -> threadsToBeAdded
                .addAll(getInlineCommentsForPath(path, reviewCommentsForPath)));

        return threadsToBeAdded;
    }

    /**
     * If possible, a new comment will replace its older version to avoid having
     * duplicates after commit updates. This function searches for a matching
     * comment in existingThreads by finding id. If found and the existing comment
     * is unresolved, updates their content. Otherwise, adds a new pull request
     * comment. A test gap comment is not added again if a matching one exists
     * already.
     */
    private void updateOrCreatePullRequestThread(AzureDevOpsGitPullRequestThreadDto newThread,
            Map<String, AzureDevOpsGitPullRequestThreadDto> existingThreadsByFindingId,
            Map<String, AzureDevOpsGitPullRequestThreadDto> normalisedExistingTestGapComments,
            String repositoryPath, int pullRequestId ) throws ServiceCallException {

        // The first comment of the new thread holds the generated content, and its finding id, if
        // any, decides the match.
        String newCommentContent = getFirstCommentContentOfMelnevoThread(newThread);
        Optional<String> findingId = CcpCommentUtils.extractFindingIdFromComment(newCommentContent);
        if (!findingId.isEmpty()
                && existingThreadsByFindingId.containsKey(findingId.get())) {
            // Removing the entry marks the existing thread as matched, so it is not resolved
            // later, even when the method returns early below. A second new thread with the same
            // finding id then finds no entry and is created as a new thread.
            AzureDevOpsGitPullRequestThreadDto existingThread = existingThreadsByFindingId.remove(findingId.get());
            // A thread someone already resolved stays resolved, and the finding is not posted
            // again.
            if (existingThread.isResolved()) {
                return;
            }
            String existingCommentContent = getFirstCommentContentOfMelnevoThread(existingThread);
            // Comparing normalized texts avoids an edit when the content is otherwise unchanged.
            if (CcpCommentUtils.normalizeCommentText(newCommentContent)
                    .equals(CcpCommentUtils.normalizeCommentText(existingCommentContent))) {
                return;
            }
            // Only the first comment is updated, since it is the Melnevo-authored one; replies
            // stay untouched.
            AzureDevOpsGitThreadCommentDto existingMelnevoComment = existingThread.getComments().getFirst();
            client.updateThreadComment(repositoryPath, pullRequestId, existingThread.getId(), existingMelnevoComment.getId(),
                    newCommentContent);
            return;
        }
        Optional<String> normalizedTestGapComment = CcpCommentUtils.extractNormalizedTestGapComment(newCommentContent);
        // remove returns a thread only when a matching test gap was indexed. Removing it keeps
        // that thread from being resolved, and no duplicate is posted.
        if (normalizedTestGapComment.isPresent() && normalisedExistingTestGapComments.remove(normalizedTestGapComment.get()) != null) {
            return;
        }
        // Reached for findings with no existing thread and for test gaps without a match.
        client.createPullRequestThread(repositoryPath, pullRequestId, newThread);
    }

    /**
     * In case existingComments were not removed from the map, then the findings were
     * either resolved or don't exist anymore.
     */
    private void resolvePullRequestThreads(Map<String, AzureDevOpsGitPullRequestThreadDto> existingThreadsByFindingId,
            Map<String, AzureDevOpsGitPullRequestThreadDto> normalisedExistingTestGapComments,
            CommitDescriptor sourceCommit, String repositoryPath, int pullRequestId) throws ServiceCallException {
        try {
            // Building the provider or getting a message may throw StorageException. It is caught
            // below and only logged, so threads not yet handled stay unresolved, while
            // ServiceCallException still propagates.
            ReviewCommentResolutionReasonProvider commentResolutionProvider = new ReviewCommentResolutionReasonProvider(
                    createReviewCommentResolutionReasonParameters(sourceCommit));
            for (Map.Entry<String, AzureDevOpsGitPullRequestThreadDto> entry : existingThreadsByFindingId
                    .entrySet()) {
                String findingId = entry.getKey();
                String message = commentResolutionProvider.getMarkdownText(findingId);
                // The key is the finding id, so the resolution message is produced per finding.
                resolvePullRequestThread(repositoryPath, pullRequestId, entry.getValue(), "fixed", message);
            }

            for (Map.Entry<String, AzureDevOpsGitPullRequestThreadDto> entry : normalisedExistingTestGapComments
                    .entrySet()) {
                resolvePullRequestThread(repositoryPath, pullRequestId, entry.getValue(), "fixed",
                        "The test gap was resolved by an update to the code or a new vote.");
            }
        } catch (StorageException e) {
            LOGGER.error("Resolving outdated pull request comments failed: " + e.getMessage(), e);
        }
    }

    /**
     * Returns at once for a thread already resolved, judged by the DTO as it was fetched.
     * Otherwise it sets the status first and then appends the message as a new comment.
     */
    private void resolvePullRequestThread(String repositoryPath, int pullRequestId,
            AzureDevOpsGitPullRequestThreadDto thread, String threadStatus, String message) throws ServiceCallException {
        if (thread.isResolved()) {
            return;
        }

        client.updatePullRequestThreadStatus(repositoryPath, pullRequestId, thread.getId(), threadStatus);
        AzureDevOpsGitThreadCommentDto comment = new AzureDevOpsGitThreadCommentDto(message);
        client.addCommentToPullRequestThread(repositoryPath, pullRequestId, thread.getId(), comment);
    }

    private static String getFirstCommentContentOfMelnevoThread(AzureDevOpsGitPullRequestThreadDto thread) {
        // Every caller treats the first comment as the Melnevo-authored one. An empty thread fails
        // this assertion instead of failing on getFirst.
        CCSMAssert.isNotEmpty(thread.getComments(), "A Melnevo thread must have at least one comment.");
        return thread.getComments().getFirst().getContent();
    }

    private static List<AzureDevOpsGitPullRequestThreadDto> getInlineCommentsForPath(String path,
                                                                                     List<IReviewComment> reviewComments) {
        List<AzureDevOpsGitPullRequestThreadDto> fileComments = new ArrayList<>();

        Map<Integer, List<IReviewComment>> lineToFindingsMap = reviewComments.stream()
                .collect(Collectors.groupingBy(IReviewComment::getStartLine));

        // Iterate over the grouped findings
        lineToFindingsMap.forEach((line, reviewCommentsForLine) -> {
            String text = CcpCommentUtils.createInlineCommentMarkdownContent(reviewCommentsForLine, line);
            fileComments.add(new AzureDevOpsGitPullRequestThreadDto(path, text, line, 1, line, 1));
        });

        return fileComments;
    }

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        // Identifies the repository connector this trigger handles.
        return ERepositoryConnector.AZURE_DEVOPS_GIT;
    }


}
