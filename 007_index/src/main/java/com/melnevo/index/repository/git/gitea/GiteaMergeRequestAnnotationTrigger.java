/*
 * Annotates a Gitea pull request with analysis results. Inline findings and test-gap comments are
 * posted as one pull request review, the badge and the limit warning go into the description
 * between HTML comment markers, the test-gap summary is posted as an issue comment, and the vote
 * is posted as a commit status. createMergeRequestProvider must run before the other methods in
 * each run, because it builds the client and repository identifier they all use and resets the two
 * limit flags. The limit handlers and addInlineComments read and set those flags to decide whether
 * the old Melnevo review may still be deleted.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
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
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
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
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The base class drives the calls, and this class supplies the Gitea API operations for each
 * annotation step.
 */
public class GiteaMergeRequestAnnotationTrigger extends MergeRequestAnnotationTriggerBase<GiteaPullRequest, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * These markers delimit Melnevo's section of the pull request description. A review body
	 * containing MARKER_START is recognised as Melnevo's review by getMelnevoReviews.
	 */
	private static final String MARKER_START = "<!-- Melnevo begin -->";
	private static final String MARKER_END = "<!-- Melnevo end -->";
	/**
	 * These are the state strings sent to Gitea. postCommitStatus compares the sent state against
	 * COMMIT_STATUS_SUCCESS to derive the vote.
	 */
	private static final String COMMIT_STATUS_SUCCESS = "success";
	private static final String COMMIT_STATUS_ERROR = "error";
	/**
	 * These are assigned only by createMergeRequestProvider or by the test constructor, and the
	 * other methods use them without null checks.
	 */
	private GiteaClient client;
	private PlatformRepositoryIdentifier repositoryIdentifier;
	/**
	 * Set once the findings comment limit was hit in this run; it stops later steps from deleting
	 * the Melnevo review again, which would drop comments already posted in this run.
	 */
	private boolean isFindingsLineCommentLimitExceeded;
	/**
	 * Set by the test-gap limit handler and read by addInlineComments. Like the findings flag, it
	 * stops a second deletion of the review within one run.
	 */
	private boolean isTestGapLineCommentLimitExceeded;

	public GiteaMergeRequestAnnotationTrigger() {
		// default constructor
	}

	/**
	 * Constructor to inject a mocked {@link GiteaClient} for testing.
	 */
	@VisibleForTesting
	protected GiteaMergeRequestAnnotationTrigger(GiteaClient client, PlatformRepositoryIdentifier repositoryIdentifier) {
		this.client = client;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	@Override
	protected MergeRequestProvider<GiteaPullRequest, MergeRequestBuildJob> createMergeRequestProvider(CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// The credentials come from the connector of the scheduled run and are read through the
		// global storage system.
		ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(), indexLayer.openGlobalStorageSystem());
		client = new GiteaClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		String repositoryName = getRepositoryName(schedulingParameters.connector());
		// The repository name is parsed into the identifier that every client call in this class
		// takes.
		repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryName(repositoryName);
		// Reset both limit flags so a limit hit in an earlier run does not stop this run from
		// deleting the old Melnevo review.
		isFindingsLineCommentLimitExceeded = false;
		isTestGapLineCommentLimitExceeded = false;
		// The provider gets the same repository name and shares this client, but parses its own
		// identifier from the name.
		return new GiteaMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
														   MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage, String commentLimitWarningFormat) throws ServiceCallException, StorageException {
		// The generic merge request id is the Gitea pull request number.
		long pullRequestNumber = input.mergeRequest.getId();
		// Fetches the pull request again so that the warning is compiled into its current body,
		// keeping text outside the markers.
		GiteaPullRequest pullRequest = client.getPullRequest(repositoryIdentifier, pullRequestNumber);
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(commentLimitWarningExceededMessage, pullRequest.body(), MARKER_START, MARKER_END, commentLimitWarningFormat);
		try {
			updatePullRequestDescription(pullRequest.number(), newDescription);
		} catch (ServiceCallException e) {
			// Only a 403 permission error falls back to posting a review, and every other status
			// is rethrown unchanged.
			if (e.getStatusCode() != 403) {
				throw e;
			}
			LOGGER.warn("Failed to add warning about too many line comments to description of pull request {} in repo '{}' due to permission error. Trying to add the warning as review to the pull request.", pullRequestNumber, repositoryIdentifier.asRepositoryName(), e);
			addLineCommentLimitWarningAsReview(pullRequestNumber, commentLimitWarningExceededMessage);
		}
	}

	/**
	 * Adds a PR review with a warning message about too many line comments to the pull request.
	 */
	@VisibleForTesting
	protected void addLineCommentLimitWarningAsReview(long pullRequestNumber, String commentLimitWarningExceededMessage) throws ServiceCallException {
		// The markers let getMelnevoReviews recognise this review as Melnevo's, so the next
		// run deletes it.
		String message = MARKER_START + "\n\n" + commentLimitWarningExceededMessage + "\n\n" + MARKER_END;
		// This review has a body but no line comments. Because it is wrapped in the markers, the
		// next run deletes it together with the inline review.
		GiteaPullRequestReviewCreate commentLimitWarningReview = new GiteaPullRequestReviewCreate(message);
		client.createPullRequestReview(repositoryIdentifier, pullRequestNumber, commentLimitWarningReview);
	}

	private void updatePullRequestDescription(long pullRequestNumber, String newDescription) throws ServiceCallException {
		client.updatePullRequest(repositoryIdentifier, pullRequestNumber, new GiteaPullRequestPatch(newDescription));
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(ConnectorConfiguration connector) {
		// Gitea supports only inline comments here, whatever the connector configuration says.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException, StorageException, ExecutionCanceledException {
		// Deletes the previous Melnevo review first and then records the limit, so later steps in
		// this run do not delete it again.
		deleteMelnevoReviews(input.mergeRequest.getId());
		isFindingsLineCommentLimitExceeded = true;
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		// If the findings handler already ran this run, the old review is gone. Deleting again
		// could remove a review created since.
		if (!isFindingsLineCommentLimitExceeded) {
			deleteMelnevoReviews(input.mergeRequest.getId());
		}
		isTestGapLineCommentLimitExceeded = true;
	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,

									 MergeRequestAnnotationInput input, List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism) throws StorageException, ServiceCallException {
		// The Gitea pull request number, taken from the generic merge request id.
		long pullRequestNumber = input.mergeRequest.getId();
		// Old Melnevo reviews are only deleted while no limit has been hit, since a limit
		// handler has already deleted them in this run.
		if (!isFindingsLineCommentLimitExceeded && !isTestGapLineCommentLimitExceeded) {
			deleteMelnevoReviews(pullRequestNumber);
		}
		// Whether or not deletion happened, a new review is created from the given comments.
		// Comments on unchanged files are dropped inside.
		createGiteaReviewForComments(pullRequestNumber, reviewComments);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		// The number is narrowed to int because the issue comment calls take an int. Gitea treats
		// pull request conversation comments as issue comments.
		int pullRequestId = (int) input.mergeRequest.getId();
		List<GiteaIssueComment> issueComments = client.getIssueComments(repositoryIdentifier, pullRequestId);
		// Only comments recognised as Melnevo test-gap summaries are removed, so other users'
		// comments stay.
		List<GiteaIssueComment> existingAggregatedMelnevoComments = CollectionUtils.filter(issueComments,
				comment -> CcpCommentUtils.isMelnevoTestGapSummaryComment(comment.body()));
		for (GiteaIssueComment comment : existingAggregatedMelnevoComments) {
			client.deleteIssueComment(repositoryIdentifier, pullRequestId, comment.id());
		}
	}


	@Override
	protected void postTestGapSummaryComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams, long pullRequestId, String commentContent) throws ServiceCallException {
		// The summary is posted as a plain issue comment on the pull request, outside any review,
		// so review deletion does not touch it.
		client.postIssueComment(repositoryIdentifier, (int) pullRequestId, new GiteaIssueCommentCreate(commentContent));
	}

	private void createGiteaReviewForComments(long pullRequestNumber, List<IReviewComment> reviewComments) throws ServiceCallException {
		// Get all changed file paths from the pull request
		Set<String> changedFilePaths = client.getPullRequestChangedFiles(repositoryIdentifier, pullRequestNumber).stream().map(GiteaChangedFile::filename).collect(Collectors.toSet());
		// Comments on paths not in the changed set are dropped, and the rest are grouped by path.
		Map<String, List<IReviewComment>> pathToReviewComments = reviewComments.stream().filter(comment -> changedFilePaths.contains(comment.getLocation().getUniformPath())).collect(Collectors.groupingBy(comment -> comment.getLocation().getUniformPath()));
		// If nothing is left, no review is created, so an empty review is never posted. Any old
		// review may already have been deleted by the caller.
		if (pathToReviewComments.isEmpty()) {
			return;
		}

		List<GiteaPullRequestReviewCommentCreate> giteaComments = new ArrayList<>();
		pathToReviewComments.forEach((path, comments) -> giteaComments.addAll(createGiteaCommentsForPath(path, comments)));

		// Create review with all comments
		GiteaPullRequestReviewCreate giteaReview = new GiteaPullRequestReviewCreate(giteaComments);
		client.createPullRequestReview(repositoryIdentifier, pullRequestNumber, giteaReview);
	}

	private static List<GiteaPullRequestReviewCommentCreate> createGiteaCommentsForPath(String path, List<IReviewComment> reviewComments) {
		// Groups by start line only, so findings that start on the same line share one Gitea
		// comment, and end lines play no part in the grouping.
		Map<Integer, List<IReviewComment>> lineToReviewComments = reviewComments.stream().collect(Collectors.groupingBy(IReviewComment::getStartLine));
		List<GiteaPullRequestReviewCommentCreate> giteaComments = new ArrayList<>();
		lineToReviewComments.forEach((lineNumber, lineComments) -> giteaComments.add(createGiteaComment(path, lineNumber, lineComments)));
		return giteaComments;
	}

	private static GiteaPullRequestReviewCommentCreate createGiteaComment(String path, int line, List<IReviewComment> reviewComments) {
		// All comments for the line are rendered into one markdown body, and the comment is
		// anchored at that line of the path.
		String commentText = CcpCommentUtils.createInlineCommentMarkdownContent(reviewComments, line);
		return new GiteaPullRequestReviewCommentCreate(commentText, path, line);
	}

	/**
	 * Deletes Melnevo review summary and its comments on the given pull request.
	 */
	private void deleteMelnevoReviews(long pullRequestNumber) throws ServiceCallException {
		// A review counts as Melnevo's if its body has the start marker or any of its comments is
		// a Melnevo comment.
		List<Integer> reviewsToBeDeleted = getMelnevoReviews(pullRequestNumber);
		// There should be at most one Melnevo review
		if (reviewsToBeDeleted.size() > 1) {
			LOGGER.warn("Expected at most 1 existing Melnevo review but got {} for pull request {} in repo '{}'.", reviewsToBeDeleted.size(), pullRequestNumber, repositoryIdentifier.asRepositoryName());
		}
		for (int reviewId : reviewsToBeDeleted) {
			client.deletePullRequestReview(repositoryIdentifier, pullRequestNumber, reviewId);

		}
	}

	/**
	 * Gets a list of Melnevo PR reviews for the given pull request number in the repository.
	 */
	@VisibleForTesting
	protected List<Integer> getMelnevoReviews(long pullRequestNumber) throws ServiceCallException {
		// Each review without the start marker costs one extra client call in hasMelnevoComment.
		List<GiteaPullRequestReview> reviews = client.getPullRequestReviews(repositoryIdentifier, pullRequestNumber);
		List<Integer> melnevoReviews = new ArrayList<>();
		for (GiteaPullRequestReview review : reviews) {
			// Review with review header means Melnevo created it as summary for inline comments
			if (review.body().contains(MARKER_START)) {
				melnevoReviews.add(review.id());
				continue;
			}
			// if review has a Melnevo comment, it was created by Melnevo
			if (hasMelnevoComment(pullRequestNumber, review.id())) {
				melnevoReviews.add(review.id());
			}
		}
		return melnevoReviews;
	}

	private boolean hasMelnevoComment(long pullRequestNumber, int reviewId) throws ServiceCallException {
		List<GiteaPullRequestReviewComment> commentsInReview = client.getPullRequestReviewComments(repositoryIdentifier, pullRequestNumber, reviewId);
		// A single matching comment is enough to mark the whole review, including other comments
		// in it, for deletion.
		return commentsInReview.stream().anyMatch(comment -> CcpCommentUtils.isMelnevoComment(comment.body()));
	}

	@Override
	protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, String badgeAsMarkdown) throws StorageException, ServiceCallException {
		GiteaPullRequest pullRequest = client.getPullRequest(repositoryIdentifier, input.mergeRequest.getId());
		// updateDescription receives a callback that writes the new body. The connector decides
		// whether the badge goes to the top position.
		MergeRequestAnnotationUtils.updateDescription(pullRequest.body(), badgeAsMarkdown, MARKER_START, MARKER_END, isBadgeSetToTopPosition(schedulingParams.connector()), newDescription -> updatePullRequestDescription(pullRequest.number(), newDescription));
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		return postCommitStatus(schedulingParams, input);
	}

	private VotingRecord.EVotingState postCommitStatus(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		// The vote depends only on the number of added findings counted for voting. The target URL
		// links to the merge request details.
		GiteaCommitStatusCreate commitStatus = createCommitStatus(input.getAddedFindingsForVoting().size(), input.createMergeRequestDetailsLink(schedulingParams.linkProvider()));
		// The status is attached to the source head commit, so each new push needs a new status.
		client.postCommitStatus(repositoryIdentifier, input.mergeRequest.sourceHead, commitStatus);
		// The vote mirrors the state just sent: success gives a positive vote and anything else
		// gives a negative one.
		if (commitStatus.state().equals(COMMIT_STATUS_SUCCESS)) {
			return VotingRecord.EVotingState.VOTED_POSITIVE;
		}
		return VotingRecord.EVotingState.VOTED_NEGATIVE;
	}

	private static GiteaCommitStatusCreate createCommitStatus(int addedFindingsCount, String targetUrl) {
		String state;
		String description;
		// With 0 added findings, the state is "success" with "No new findings". With 3, the state
		// is "error" and the description text is passed to StringUtils.pluralize with the count 3.
		if (addedFindingsCount == 0) {
			state = COMMIT_STATUS_SUCCESS;
			description = "No new findings";
		} else {
			state = COMMIT_STATUS_ERROR;
			description = "This pull request would introduce " + addedFindingsCount + " new finding";
			description = StringUtils.pluralize(description, addedFindingsCount);
		}
		// The context "Melnevo" keeps the same status entry that is updated on each run.
		return new GiteaCommitStatusCreate("Melnevo", description, state, targetUrl);
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		// Identifies this trigger as the Gitea connector for the base class.
		return ERepositoryConnector.GITEA;
	}

	@Override
	@VisibleForTesting
	protected VotingRecord.EVotingState performVoting(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		// Only delegates to the base class, and the override exists to carry the testing
		// annotation.
		return super.performVoting(schedulingParams, input);
	}


}
