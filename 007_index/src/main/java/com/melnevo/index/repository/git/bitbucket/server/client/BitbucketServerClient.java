/*
 * Wraps a Retrofit-generated Bitbucket Server REST interface behind methods that take a repository
 * identifier and pass its owner and repo as the first two call arguments. Reads that return paged
 * collections go through executeWithPagination. It calls the API again with each next-page start
 * until the server marks the last page, then merges every page's values into the final page
 * object. Writes build a request body (web hook, commit status, description, comment, annotation
 * or code insight report) and forward it in a single call. The API proxy created in the
 * constructor is the only state, and every method shares it.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatuses;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotations;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequestDescription;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequests;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerReviewer;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerCodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestActivities;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestActivity;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComments;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHook;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHooks;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Client to communicate with a Bitbucket Server instance.
 *
 * @see IBitbucketServerApi
 */
public class BitbucketServerClient {

    /** Maximum number of results requested per page. */
    @VisibleForTesting
    public final static int PAGE_LIMIT = 10000;
    /**
     * Used only for the trace entry and exit in getPullRequestChanges and the debug line in
     * postCodeInsightAnnotation.
     */
    private final static Logger LOGGER = LogManager.getLogger();

    /** Bitbucket Server interface to retrieve information from a repository. */
    private final IBitbucketServerApi bitbucketServer;

    /**
     * Builds the proxy once with NTLM basic authentication for the given credentials and hands the
     * interaction logger to the Retrofit builder; every later call reuses this proxy.
     */
    public BitbucketServerClient(String baseUrl, String username, String password, Logger interactionLogger) {
        this.bitbucketServer = Retrofit.builder(baseUrl).withBasicNTLMAuthentication(username, password)
                .withInteractionLogger(interactionLogger).create(IBitbucketServerApi.class);
    }

    public BitbucketServerPullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
        // The call is executed and unwrapped with orElseThrow, so an empty result raises an
        // exception instead of reaching the caller as null.
        return Retrofit.executeServiceCall(bitbucketServer.getPullRequest(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), pullRequestId)).orElseThrow();
    }

    /**
     * No request is sent: the Call object is only used to render its REST URL, and stripping
     * "rest/api/1.0/" turns it into the browser URL. For example,
     * ".../rest/api/1.0/projects/ABC/repos/r/pull-requests/5" becomes
     * ".../projects/ABC/repos/r/pull-requests/5". The owner is upper-cased here, unlike in
     * getPullRequest.
     */
    public String getHtmlPullRequestUrl(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) {
        return bitbucketServer
                .getPullRequest(repositoryIdentifier.getOwner().toUpperCase(), repositoryIdentifier.getRepo(),
                        pullRequestId).request().url().toString()
                .replace(StringUtils.ensureEndsWith("rest/api/1.0", "/"), "");
    }

    public List<BitbucketServerPullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier)
            throws ServiceCallException {
        // Both filter arguments are null, so open pull requests of the repository are gathered
        // from every page, not just those of one branch.
        BitbucketServerPullRequests allPullRequestsForSourceBranch = executeWithPagination(
                pageStart -> bitbucketServer.getOpenPullRequests(
                        repositoryIdentifier.getOwner(),
                        repositoryIdentifier.getRepo(),
                        PAGE_LIMIT,
                        pageStart,
                        null,
                        null));

        return allPullRequestsForSourceBranch.getValues();
    }

    public List<BitbucketServerPullRequest> getOpenPullRequestsForSourceBranch(PlatformRepositoryIdentifier repositoryIdentifier,
                                                                               String sourceBranchRefId)
            throws ServiceCallException {
        // Passes "outgoing" and the source ref id as the two filter arguments that
        // getOpenPullRequests leaves null, and still collects every page.
        BitbucketServerPullRequests allPullRequestsForSourceBranch = executeWithPagination(
                pageStart -> bitbucketServer.getOpenPullRequests(
                        repositoryIdentifier.getOwner(),
                        repositoryIdentifier.getRepo(),
                        PAGE_LIMIT,
                        pageStart,
                        "outgoing",
                        sourceBranchRefId));

        return allPullRequestsForSourceBranch.getValues();
    }

    public BitbucketInstallationRepositories.InstallationRepository getBitbucketRepository(PlatformRepositoryIdentifier repositoryIdentifier)
            throws ServiceCallException {
        // A single unpaged call whose result is returned as received.
        return bitbucketServer.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
    }

    public List<BitbucketServerWebHook> getRepositoryWebHooks(PlatformRepositoryIdentifier repositoryIdentifier)
            throws ServiceCallException {
        // Collects the repository's web hooks across all pages.
        var webhooks = executeWithPagination(
                pageStart -> bitbucketServer
                        .getWebhooks(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), PAGE_LIMIT,
                                pageStart));
        return webhooks.getValues();
    }

    public List<CommitStatus> getCommitBuildStatuses(String commitHash) throws ServiceCallException {
        // Statuses are looked up by commit hash alone, with no repository in the call, and merged
        // across all pages.
        var commitStatuses = executeWithPagination(pageStart -> bitbucketServer
                .getCommitBuildStatuses(commitHash, PAGE_LIMIT, pageStart));
        return commitStatuses.getValues();
    }

    public String getServerVersion() throws ServiceCallException {
        // Returns only the version string of the response.
        return bitbucketServer.getServerVersion().version();
    }

    /**
     * A new web hook is always named "Melnevo Web Hook" and created active.
     */
    public void createRepositoryWebHook(PlatformRepositoryIdentifier repositoryIdentifier, String webHookUrl,
                                        String[] webHookEvents) throws ServiceCallException {
        // The trailing true is the active flag mentioned above.
        bitbucketServer.postWebHook(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
                new BitbucketServerWebHook("Melnevo Web Hook", webHookUrl, webHookEvents, true));
    }

    public void updateRepositoryWebHook(PlatformRepositoryIdentifier repositoryIdentifier, int webhookId,
                                        String webHookUrl, String[] webHookEvents) throws ServiceCallException {
        // The hook id travels twice, as a path argument and inside the body, and the name and
        // active flag are reset to the same values createRepositoryWebHook uses.
        bitbucketServer.putWebHook(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), webhookId,
                new BitbucketServerWebHook(webhookId, "Melnevo Web Hook", webHookUrl, webHookEvents,
                        true));
    }

    public void postNewCommitStatus(PlatformRepositoryIdentifier repositoryIdentifier, CommitStatus status, String commit)
            throws ServiceCallException {
        // Repository-scoped status post; postNewLegacyCommitStatus below sends the same status
        // keyed only by commit.
        bitbucketServer.postCommitStatus(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commit, status);
    }

    public void postNewLegacyCommitStatus(CommitStatus status, String commit)
            throws ServiceCallException {
        // Legacy variant without owner or repo, so the commit hash alone selects the target.
        bitbucketServer.postLegacyCommitStatus(commit, status);
    }

    public void putPullRequestDescription(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, int lastVersion,
                                          String newDescription, BitbucketServerReviewer[] reviewers)
            throws ServiceCallException {
        // The body carries the pull request id, the caller's lastVersion, the new description and
        // the reviewers together, so callers should pass the version and reviewer list they last
        // read.
        bitbucketServer.putPullRequestDescription(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), pullRequestId,
                new BitbucketServerPullRequestDescription(pullRequestId, lastVersion, newDescription, reviewers));
    }

    public BitBucketServerPullRequestChanges getPullRequestChanges(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
        // A null message with parameters logs the repository and pull request id on entry at trace
        // level.
        LOGGER.traceEntry(
                null, repositoryIdentifier, pullRequestId
        );

        // Changes are paged like the other collections and merged into one changes object.
        BitBucketServerPullRequestChanges bitBucketServerPullRequestChanges = executeWithPagination(
                pageStart -> bitbucketServer.getPullRequestChanges(
                        repositoryIdentifier.getOwner(),
                        repositoryIdentifier.getRepo(),
                        pullRequestId,
                        PAGE_LIMIT,
                        pageStart
                )
        );

        // traceExit logs the merged changes and returns the same object.
        return LOGGER.traceExit(bitBucketServerPullRequestChanges);
    }

    public BitbucketServerPullRequestDiffs getPullRequestDiff(PlatformRepositoryIdentifier repositoryIdentifier,
                                                              long pullRequestId) throws ServiceCallException {
        // The diff is fetched in one call without pagination.
        return bitbucketServer.getPullRequestDiff(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), pullRequestId);
    }

    public List<BitbucketServerPullRequestComment> getPullRequestCommentsForPath(
            PlatformRepositoryIdentifier repositoryIdentifier,
            long pullRequestId, String path) throws ServiceCallException {
        // Paged like the others; the file path is the last argument, after the page start.
        BitbucketServerPullRequestComments pullRequestComments = executeWithPagination(
                pageStart -> bitbucketServer
                        .getPullRequestCommentsForPath(
                                repositoryIdentifier.getOwner(),
                                repositoryIdentifier.getRepo(),
                                pullRequestId,
                                PAGE_LIMIT,
                                pageStart, path));
        return pullRequestComments.getValues();
    }

    public List<BitbucketServerPullRequestComment> getPullRequestComments(
            PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId)
            throws ServiceCallException {
        // Comments are derived from the full activity stream rather than a comment endpoint. Only
        // activities with action "COMMENTED" and a non-null comment are kept, then mapped to their
        // comment. For example, activities [APPROVED, COMMENTED(c1), COMMENTED(null)] yield [c1].
        List<BitbucketServerPullRequestActivity> pullRequestActivities = getPullRequestActivities(repositoryIdentifier, pullRequestId);
        List<BitbucketServerPullRequestActivity> pullRequestComments = CollectionUtils.filter(pullRequestActivities, activity -> activity.action().equals("COMMENTED") && activity.comment() != null);

        return CollectionUtils.map(pullRequestComments, BitbucketServerPullRequestActivity::comment);
    }

    /**
     * Private helper that returns every activity of the pull request, merged across all pages.
     */
    private List<BitbucketServerPullRequestActivity> getPullRequestActivities(
            PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId)
            throws ServiceCallException {
        BitbucketServerPullRequestActivities pullRequestComments = executeWithPagination(
                pageStart -> bitbucketServer
                        .getPullRequestActivities(
                                repositoryIdentifier.getOwner(),
                                repositoryIdentifier.getRepo(),
                                pullRequestId,
                                PAGE_LIMIT,
                                pageStart));
        return pullRequestComments.getValues();
    }

    public void deletePullRequestComment(
            PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, long commentId, long commentVersion) throws ServiceCallException {
        // The comment's version is sent along with its id, so callers need the version they last
        // read.
        bitbucketServer.deletePullRequestComment(
                repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(),
                pullRequestId,
                commentId,
                commentVersion
        );
    }

    public void postCodeInsightAnnotation(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
                                          BitbucketServerCodeInsightAnnotation annotation, MergeRequest mergeRequest)
            throws ServiceCallException, UnsupportedEncodingException {
        // The annotation is attached to the merge request's source head commit. pullRequestId only
        // appears in the debug message and is not sent.
        var sourceCommit = mergeRequest.sourceHead;

        LOGGER.debug("Posting annotation on commit {} for pull request {} in {}: {}", sourceCommit, pullRequestId,
                repositoryIdentifier, annotation);

        // A single annotation is wrapped in the plural container type the API expects.
        bitbucketServer.postCodeInsightAnnotation(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), sourceCommit,
                new BitbucketServerCodeInsightAnnotations(annotation));
    }

    public void postPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
                                       BitbucketServerInlinePullRequestComment comment)
            throws ServiceCallException, UnsupportedEncodingException {
        // Overload for inline comments; the overload further down takes a plain comment and calls
        // a different endpoint. Which one runs depends on the static comment type.
        bitbucketServer.postInlinePullRequestComment(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), pullRequestId, comment);
    }

    /**
     * Returns null when no Melnevo report exists for the commit.
     */
    public @Nullable BitbucketServerCodeInsightReport getMelnevoReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash)
            throws ServiceCallException {
        // Reads the code insight report for the commit in one call; the javadoc's null case
        // reaches the caller unchanged.
        return bitbucketServer
                .getMelnevoCodeInsightReport(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
                        commitHash);
    }

    /**
     * Any ServiceCallException counts as "no report", so a failed request also returns false.
     */
    public boolean hasMelnevoReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash) {
        try {
            return getMelnevoReport(repositoryIdentifier, commitHash) != null;
        } catch (ServiceCallException e) {
            return false;
        }
    }

    public void postConcludedReport(PlatformRepositoryIdentifier repositoryIdentifier, MelnevoCommitLinkProvider linkProvider, MergeRequest mergeRequest,
                                    String reportDetails)
            throws ServiceCallException {
        // The concluded report is written for the source head commit, with the result fixed to
        // PASS.
        var sourceCommit = mergeRequest.sourceHead;
        // Every report written by this class uses PASS; the differing text is the only thing that
        // tells the states apart.
        var result = BitbucketServerCodeInsightReport.EResult.PASS;
        bitbucketServer.putCodeInsightReport(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), sourceCommit, new BitbucketServerCodeInsightReport(
                        reportDetails, linkProvider, mergeRequest.identifier, result));
    }

    public void postAnalysisInProgressReport(String commit, MelnevoProjectLinkProvider linkProvider, MergeRequestIdentifier mergeRequestIdentifier)
            throws ServiceCallException {
        // Unlike the sibling report methods, the repository comes from the merge request
        // identifier's repository name instead of a parameter.
        PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryName(mergeRequestIdentifier.repositoryName);
        // The report text comes from BitbucketServerUtils for the given commit.
        bitbucketServer.putCodeInsightReport(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), commit, new BitbucketServerCodeInsightReport(
                        BitbucketServerUtils.getAnalysisInProgressText(commit), linkProvider, mergeRequestIdentifier,
                        BitbucketServerCodeInsightReport.EResult.PASS));
    }

    public void postAnalysisSkippedReport(PlatformRepositoryIdentifier repositoryIdentifier, String commit, MelnevoProjectLinkProvider linkProvider,
                                          MergeRequestIdentifier mergeRequestIdentifier, String reason)
            throws ServiceCallException {
        // For example, commit "abc" with reason "no changes" gives "Melnevo analysis for commit
        // abc was skipped: no changes".
        bitbucketServer.putCodeInsightReport(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), commit, new BitbucketServerCodeInsightReport(
                        "Melnevo analysis for commit %s was skipped: %s".formatted(commit, reason), linkProvider,
                        mergeRequestIdentifier, BitbucketServerCodeInsightReport.EResult.PASS));
    }

    public void postAnalysisErrorReport(PlatformRepositoryIdentifier repositoryIdentifier, String commit, MelnevoProjectLinkProvider linkProvider,
                                        MergeRequestIdentifier mergeRequestIdentifier, String reason)
            throws ServiceCallException {
        // Same shape as the skipped report, differing only in the text, which reads "...
        // encountered an error: <reason>".
        bitbucketServer.putCodeInsightReport(repositoryIdentifier.getOwner(),
                repositoryIdentifier.getRepo(), commit, new BitbucketServerCodeInsightReport(
                        "Melnevo analysis for commit %s encountered an error: %s".formatted(commit, reason),
                        linkProvider, mergeRequestIdentifier, BitbucketServerCodeInsightReport.EResult.PASS));
    }

    public void deleteMelnevoReport(PlatformRepositoryIdentifier repositoryIdentifier, String commitHash)
            throws ServiceCallException {
        // Deletes the report for the given commit hash in the repository.
        bitbucketServer.deleteCodeInsightReport(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
                commitHash);
    }

    public void postPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
                                       BitbucketServerPullRequestComment comment) throws ServiceCallException {
        // Overload for plain comments; it calls the non-inline comment endpoint.
        bitbucketServer.postPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
                pullRequestId, comment);
    }

    public void putPullRequestReview(PlatformRepositoryIdentifier repositoryName, long pullRequestId, String userSlug, BitbucketServerCodeStatus codeStatus) throws ServiceCallException {
        // Sets the review status of the reviewer identified by userSlug on the pull request.
        bitbucketServer.putPullRequestReviewStatus(repositoryName.getOwner(), repositoryName.getRepo(), pullRequestId, userSlug, codeStatus);
    }

    /**
     * Requests the first page with a null start and then each page's nextPageStart, until a page
     * reports it is the last one. All values are collected in order and written into the last page
     * object, whose other fields stay those of the last page. Example: page one has 2 values, is
     * not last and has next start 2. Page two is requested with 2, has 1 value and is last. The
     * returned object holds 3 values. Termination relies on the server eventually marking a last
     * page.
     */
    private static <T extends BitbucketServerPagination<S>, S> T executeWithPagination(
            FunctionWithException<Long, T, ServiceCallException> createCallWithStartParameter)
            throws ServiceCallException {

        // A null start requests the first page.
        T dataObject = createCallWithStartParameter.apply(null);
        // getValues returns a fixed-size list view of the page array, so a growable copy is needed
        // before addAll.
        List<S> result = new ArrayList<>(dataObject.getValues());

        while (dataObject.hasNextPage()) {
            dataObject = createCallWithStartParameter.apply(dataObject.getNextPageStart());
            result.addAll(dataObject.getValues());
        }

        // setValues rebuilds the array with the same component type as the page's own array, so
        // the merged list fits the returned object.
        dataObject.setValues(result);

        return dataObject;
    }

}
