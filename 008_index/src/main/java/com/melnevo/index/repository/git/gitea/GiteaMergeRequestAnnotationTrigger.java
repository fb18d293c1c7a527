/*
 * Annotates Gitea pull requests with findings and test gap results. Inline comments go into a
 * single review, badges and limit warnings go into the marker-fenced part of the description,
 * votes become a commit status, and test gap summaries become issue comments.
 * createMergeRequestProvider must run first, because it builds the client, resolves the repository
 * identifier and resets the two limit flags that the other methods share. Earlier Melnevo reviews
 * are found by their start marker or by their comment content, and deleted before new ones are
 * posted.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.gitea.data.GiteaChangedFile;
import com.melnevo.index.repository.git.gitea.data.GiteaCommitStatusCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaIssueComment;
import com.melnevo.index.repository.git.gitea.data.GiteaIssueCommentCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestPatch;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReview;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewComment;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewCommentCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewCreate;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Pull-mode trigger for annotating Gitea pull requests.
 * <p>
 * This trigger can:
 * <p>
 * - Add findings comments to the Melnevo pull request review.
 * - Vote as commit statuses.
 * - Post a test gap summary comment.
 */
public class GiteaMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<GiteaPullRequest, MergeRequestBuildJob> {

	/**
	 * Marker comments fence off the Melnevo-owned part of a pull request description or review
	 * body, so later runs can find and replace it without touching user text.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Besides fencing the description, the start marker lets getMelnevoReviews recognise a review
	 * whose body holds a limit warning.
	 */
	private static final String MARKER_START = "<!-- Melnevo begin -->";
	private static final String MARKER_END = "<!-- Melnevo end -->";

	/**
	 * Gitea commit status states: a positive findings vote maps to success and a negative vote
	 * maps to error.
	 */
	private static final String COMMIT_STATUS_SUCCESS = "success";
	private static final String COMMIT_STATUS_ERROR = "error";

	/**
	 * Set by createMergeRequestProvider or by the testing constructor. Every method below that
	 * talks to Gitea uses both, so one of those must have run first.
	 */
	private GiteaClient client;
	private PlatformRepositoryIdentifier repositoryIdentifier;
	/**
	 * These flags record that an inline-comment limit was hit and that the Melnevo reviews were
	 * already cleared in this run. While either flag is set, addInlineComments skips its own
	 * deletion, so a review posted after the limit was handled survives.
	 */
	private boolean isFindingsLineCommentLimitExceeded;
	private boolean isTestGapLineCommentLimitExceeded;

	public GiteaMergeRequestAnnotationTrigger() {
	}

	@VisibleForTesting
	protected GiteaMergeRequestAnnotationTrigger(GiteaClient client, PlatformRepositoryIdentifier repositoryIdentifier) {
		this.client = client;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	@Override
	protected MergeRequestProvider<GiteaPullRequest, MergeRequestBuildJob> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// Credentials come from the connector's account stored in the global storage system. Their
		// URI, username and password configure the client.
		ExternalAccount credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
				indexLayer.openGlobalStorageSystem());
		client = new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		String repositoryPath = getRepositoryPath(schedulingParameters.connector());
		repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		// The flags are reset so that values left from an earlier provider creation cannot
		// suppress review deletion in this run.
		isFindingsLineCommentLimitExceeded = false;
		isTestGapLineCommentLimitExceeded = false;
		return new GiteaMergeRequestProvider(repositoryPath, client);
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
														   MergeRequestAnnotationInput input,
														   String commentLimitWarningExceededMessage,
														   String commentLimitWarningFormat)
			throws ServiceCallException, StorageException {
		// The current body is read first so that the warning is merged into the existing
		// description between the markers, leaving user text outside them unchanged.
		long pullRequestNumber = input.mergeRequest.getId();
		GiteaPullRequest pullRequest = client.getPullRequest(repositoryIdentifier, pullRequestNumber);
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage, pullRequest.body(),
				MARKER_START, MARKER_END,
				commentLimitWarningFormat);
		try {
			updatePullRequestDescription(pullRequest.number(), newDescription);
		} catch (ServiceCallException e) {
			// Only an HTTP 403 permission error falls back to posting the warning as a review. Any
			// other service failure is rethrown to the caller.
			if (e.getStatusCode() != 403) {
				throw e;
			}
			LOGGER.warn(
					"Failed to add warning about too many line comments to description of pull request {} in repo '{}'"
							+ " due to permission error. Trying to add the warning as review to the pull request.",
					pullRequestNumber, repositoryIdentifier.asRepositoryPath(), e);
			addLineCommentLimitWarningAsReview(pullRequestNumber, commentLimitWarningExceededMessage);
		}
	}

	/**
	 * Adds a review with a comment limit warning to the pull request, since we don't have permissions to edit the
	 * description
	 */
	@VisibleForTesting
	protected void addLineCommentLimitWarningAsReview(long pullRequestNumber,
													  String commentLimitWarningExceededMessage)
			throws ServiceCallException {
		// The warning is wrapped in the start and end markers so that getMelnevoReviews
		// recognises the review as Melnevo's and deletes it on the next run.
		String message = MARKER_START + "\n\n" + commentLimitWarningExceededMessage + "\n\n" + MARKER_END;
		// For example, a warning W becomes the start marker, a blank line, W, a blank line and the
		// end marker, all posted as the review body.
		GiteaPullRequestReviewCreate commentLimitWarningReview = new GiteaPullRequestReviewCreate(message);
		client.createPullRequestReview(repositoryIdentifier, pullRequestNumber, commentLimitWarningReview);
	}

	private void updatePullRequestDescription(long pullRequestNumber, String newDescription)
			throws ServiceCallException {
		client.updatePullRequest(repositoryIdentifier, pullRequestNumber,
				new GiteaPullRequestPatch(newDescription));
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(ConnectorConfiguration connector) {
		// Gitea gets only inline comments, whatever the connector configuration says.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
																		 MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException, ExecutionCanceledException {
		// Clears every Melnevo review, including one holding test gap comments, then records
		// that the findings limit was hit.
		deleteMelnevoReviews(input.mergeRequest.getId());
		isFindingsLineCommentLimitExceeded = true;
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
																		MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// If the findings limit path already deleted the Melnevo reviews in this run, they are not
		// fetched and deleted a second time. The flag is set either way.
		if (!isFindingsLineCommentLimitExceeded) {
			deleteMelnevoReviews(input.mergeRequest.getId());
		}
		isTestGapLineCommentLimitExceeded = true;
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams,
									 MergeRequestAnnotationInput input,
									 List<IReviewComment> reviewComments,
									 MergeRequestAnnotationMechanism mechanism)
			throws StorageException, ServiceCallException {
		long pullRequestNumber = input.mergeRequest.getId();
		// Old reviews are deleted here only when neither limit path has already cleared them.
		if (!isFindingsLineCommentLimitExceeded && !isTestGapLineCommentLimitExceeded) {
			deleteMelnevoReviews(pullRequestNumber);
		}
		// The new review is created after any deletion, so the deletion can never remove it within
		// this call.
		createGiteaReviewForComments(pullRequestNumber, reviewComments);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
														MergeRequestAnnotationInput input) throws ServiceCallException {
		// The id is narrowed to int for the issue comment calls, so a value above
		// Integer.MAX_VALUE would wrap.
		int pullRequestId = (int) input.mergeRequest.getId();
		List<GiteaIssueComment> issueComments = client.getIssueComments(repositoryIdentifier, pullRequestId);
		// Only comments that are recognised as Melnevo test gap summaries are removed. All other
		// issue comments on the pull request are left alone.
		List<GiteaIssueComment> existingAggregatedMelnevoComments =
				CollectionUtils.filter(issueComments,
						issueComment -> CcpCommentUtils.isMelnevoTestGapSummaryComment(issueComment.body()));
		for (GiteaIssueComment comment : existingAggregatedMelnevoComments) {
			client.deleteIssueComment(repositoryIdentifier, pullRequestId, comment.id());
		}
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams,
											 long pullRequestId,
											 String commentContent)
			throws ServiceCallException {
		// The summary is posted as a plain issue comment on the pull request conversation, not
		// inside a review, so review deletion does not touch it.
		client.postIssueComment(repositoryIdentifier, (int) pullRequestId,
				new GiteaIssueCommentCreate(commentContent));
	}

	/**
	 * Creates and sends Gitea pull request reviews to a pull request for the report based on the {@link IReviewComment}.
	 * This will create the structures for a single review to combine all Melnevo findings together.
	 */
	private void createGiteaReviewForComments(long pullRequestNumber, List<IReviewComment> reviewComments)
			throws ServiceCallException {
		// Reads the set of file paths the pull request changes, so that findings can be matched to
		// them by uniform path.
		Set<String> changedFilePaths =
				client.getPullRequestChangedFiles(repositoryIdentifier, pullRequestNumber)
						.stream()
						.map(GiteaChangedFile::filename)
						.collect(Collectors.toSet());

		// A finding in a file the pull request does not change is dropped. The remaining findings
		// are grouped per path.
		Map<String, List<IReviewComment>> pathToReviewComments = reviewComments.stream()
				.filter(comment -> changedFilePaths.contains(comment.getLocation().getUniformPath()))
				.collect(Collectors.groupingBy(comment -> comment.getLocation().getUniformPath()));

		// When no finding falls on a changed file, no review is created at all, so an empty review
		// is never posted.
		if (pathToReviewComments.isEmpty()) {
			return;
		}

		List<GiteaPullRequestReviewCommentCreate> giteaComments = new ArrayList<>();
		pathToReviewComments.forEach((path, comments) ->
				giteaComments.addAll(createGiteaCommentsForPath(path, comments))
		);

		// All comments across all paths go into one review, which keeps the expected count of
		// Melnevo reviews at one per pull request.
		GiteaPullRequestReviewCreate giteaReview = new GiteaPullRequestReviewCreate(giteaComments);
		client.createPullRequestReview(repositoryIdentifier, pullRequestNumber, giteaReview);
	}

	/**
	 * Creates a list of {@link GiteaPullRequestReviewCommentCreate} for a file path.
	 * Multiple review comments will be combined into one, if they occur at the same line.
	 */
	private static List<GiteaPullRequestReviewCommentCreate> createGiteaCommentsForPath(String path,
																						List<IReviewComment> reviewComments) {
		Map<Integer, List<IReviewComment>> lineToReviewComments = reviewComments.stream()
				.collect(Collectors.groupingBy(IReviewComment::getStartLine));
		List<GiteaPullRequestReviewCommentCreate> giteaComments = new ArrayList<>();
		lineToReviewComments.forEach((lineNumber, lineComments) ->
				giteaComments.add(createGiteaComment(path, lineNumber, lineComments))
		);
		return giteaComments;
	}

	/**
	 * Creates a singular {@link GiteaPullRequestReviewCommentCreate} combining all review comments of one line.
	 */
	private static GiteaPullRequestReviewCommentCreate createGiteaComment(String path, int line,
																		   List<IReviewComment> reviewComments) {
		// The comment text is built from every finding on that line, and the comment is anchored
		// to the given path and line.
		String commentText = CcpCommentUtils.createInlineCommentMarkdownContent(reviewComments, line);
		return new GiteaPullRequestReviewCommentCreate(commentText, path, line);
	}

	/**
	 * Deletes old Melnevo reviews and comments so they can be replaced with fresh data.
	 */
	private void deleteMelnevoReviews(long pullRequestNumber) throws ServiceCallException {
		List<Integer> reviewsToBeDeleted = getMelnevoReviews(pullRequestNumber);
		// More than one review indicates leftovers from earlier runs. The warning is only logged,
		// and every review found is still deleted.
		if (reviewsToBeDeleted.size() > 1) {
			LOGGER.warn("Expected at most 1 existing Melnevo review but got {} for pull request {} in repo '{}'.",
					reviewsToBeDeleted.size(), pullRequestNumber, repositoryIdentifier.asRepositoryPath());
		}
		for (int reviewId : reviewsToBeDeleted) {
			client.deletePullRequestReview(repositoryIdentifier, pullRequestNumber, reviewId);
		}
	}

	/**
	 * Gitea organizes its comments for pull requests in reviews. Melnevo reviews are identified by checking the
	 * review's body for the start marker or its comments for Melnevo content.
	 */
	@VisibleForTesting
	protected List<Integer> getMelnevoReviews(long pullRequestNumber) throws ServiceCallException {
		List<GiteaPullRequestReview> reviews = client.getPullRequestReviews(repositoryIdentifier, pullRequestNumber);
		List<Integer> melnevoReviews = new ArrayList<>();
		for (GiteaPullRequestReview review : reviews) {
			// The marker check covers limit-warning reviews without extra requests. For other
			// reviews, their comments are fetched, which costs one more call per review.
			if (review.body().contains(MARKER_START) || hasMelnevoComment(pullRequestNumber, review.id())) {
				melnevoReviews.add(review.id());
			}
		}
		return melnevoReviews;
	}

	private boolean hasMelnevoComment(long pullRequestNumber, int reviewId) throws ServiceCallException {
		List<GiteaPullRequestReviewComment> commentsInReview =
				client.getPullRequestReviewComments(repositoryIdentifier, pullRequestNumber, reviewId);
		return commentsInReview.stream().anyMatch(comment -> CcpCommentUtils.isMelnevoComment(comment.body()));
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeAsMarkdown) throws StorageException, ServiceCallException {
		// The latest body is fetched so that the badge replaces only the marker-fenced block and
		// not text the user changed.
		GiteaPullRequest pullRequest = client.getPullRequest(repositoryIdentifier, input.mergeRequest.getId());

		// Places the badge between the markers, at the top or the bottom as the connector setting
		// decides. The callback then writes the resulting description back to Gitea.
		MergeRequestAnnotationUtils.updateDescription(
				pullRequest.body(),
				badgeAsMarkdown,
				MARKER_START,
				MARKER_END,
				isBadgeSetToTopPosition(schedulingParams.connector()),
				newDescription -> {
					updatePullRequestDescription(pullRequest.number(), newDescription);
				}
		);
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(FindingsVotingInfo findingsVotingInfo,
														SchedulingParameters schedulingParams,
														MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException {
		// Gitea findings votes are expressed only as a commit status.
		return postCommitStatus(findingsVotingInfo, schedulingParams, input);
	}

	private VotingRecord.EVotingState postCommitStatus(FindingsVotingInfo findingsVotingInfo,
													   SchedulingParameters schedulingParams,
													   MergeRequestAnnotationInput input)
			throws ServiceCallException {
		GiteaCommitStatusCreate commitStatus =
				createCommitStatus(findingsVotingInfo, input.createMergeRequestDetailsLink(schedulingParams.linkProvider()));
		// The status is attached to the pull request's source head commit, so a later push
		// produces a commit without this status.
		client.postCommitStatus(repositoryIdentifier, input.mergeRequest.sourceHead, commitStatus);
		// The returned state follows the same positive or negative decision that chose success or
		// error in the posted status.
		return findingsVotingInfo.isPositiveVote() ? VotingRecord.EVotingState.VOTED_POSITIVE
				: VotingRecord.EVotingState.VOTED_NEGATIVE;
	}

	private static GiteaCommitStatusCreate createCommitStatus(FindingsVotingInfo findingsVotingInfo, String targetUrl) {
		String state = findingsVotingInfo.isPositiveVote() ? COMMIT_STATUS_SUCCESS : COMMIT_STATUS_ERROR;
		String description = findingsVotingInfo.toReadableDescription();
		// The fixed context name "Melnevo" makes each new status for the same commit replace the
		// previous Melnevo status.
		return new GiteaCommitStatusCreate("Melnevo", description, state, targetUrl);
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Identifies this trigger as the Gitea connector to the base class.
		return ERepositoryConnector.GITEA;
	}

	@Override
	@VisibleForTesting
	protected VotingRecord.EVotingState performVoting(SchedulingParameters schedulingParams,
													  MergeRequestAnnotationInput input)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		// Delegates unchanged to the base implementation.
		return super.performVoting(schedulingParams, input);
	}
}
