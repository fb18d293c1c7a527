/*
 * Posts and maintains analysis results on a GitLab merge request: inline discussions for findings
 * and test gaps, a test gap summary discussion, and badges or a comment limit warning placed
 * between HTML comment markers in the description. createMergeRequestProvider builds the GitLab
 * client and stores it in a shared field that every other method here reads, so it has to run
 * before any annotation call. updateDiscussions is the core path: it indexes existing tool
 * discussions, matches each newly built note against them to update, keep or create it, and then
 * resolves or deletes whatever stayed unmatched. The limit and summary delete paths skip
 * discussions that are resolved or carry replies from other users. Findings votes are not
 * supported and report VOTING_DISABLED.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.comments.ReviewCommentResolutionReasonProvider;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.gitlab.GitLabUtils.MergeRequestSpecificGitLabClient;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

public class GitLabMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<GitLabMergeRequest, GitLabCommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Both markers go with the current description to MergeRequestAnnotationUtils for the badge
	 * and for the limit warning, so the two paths share one delimited region of the description.
	 */
	private static final String MARKER_START = "<!-- Melnevo begin -->";
	private static final String MARKER_END = "<!-- Melnevo end -->";
	private static final String GITLAB_GHOST_USER_PREFIX = "ghost";

	/**
	 * Assigned only in createMergeRequestProvider. All later GitLab calls in this class go through
	 * it, including those wrapped in MergeRequestSpecificGitLabClient.
	 */
	private GitLabClient client;

	@Override
	protected MergeRequestProvider<GitLabMergeRequest, GitLabCommitStatus> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException {
		// The credentials are looked up from the connector configuration in global storage, and
		// their URI and password are handed to the new client.
		ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
				indexLayer.openGlobalStorageSystem());
		client = new GitLabClient(credentials.uri, credentials.password, LOGGER);
		return new GitLabMergeRequestProvider(getRepositoryName(schedulingParameters.connector()), client,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(schedulingParameters.connector()));
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, ExecutionCanceledException, StorageException {
		// Only discussions whose first note body is recognised as a findings comment are
		// candidates. The shared helper then applies discussionShouldNotBeDeleted before deleting
		// any of them.
		deleteInlineCommentsAfterLimitExceeded(schedulingParams, input,
				discussion -> CcpCommentUtils.isMelnevoFindingsComment(discussion.getFirstNoteBody()));
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, StorageException, ExecutionCanceledException {
		// Same flow as the findings variant, but it selects markdown test gap comments.
		deleteInlineCommentsAfterLimitExceeded(schedulingParams, input,
				discussion -> CcpCommentUtils.isMarkdownMelnevoTestGapComment(discussion.getFirstNoteBody()));
	}

	/**
	 * Deletes the first note of each matching Melnevo discussion once the inline comment limit
	 * is exceeded. A failed delete is logged and the loop goes on, so one rejected note does not
	 * stop the rest.
	 */
	private void deleteInlineCommentsAfterLimitExceeded(SchedulingParameters schedulingParams,
														MergeRequestAnnotationInput input,
														Predicate<GitLabDiscussion> filterPredicate) throws ServiceCallException {
		String repositoryPath = getRepositoryName(schedulingParams.connector());
		MergeRequestSpecificGitLabClient helperClient = new MergeRequestSpecificGitLabClient(client,
				getRepositoryName(schedulingParams.connector()), input.mergeRequest.getId());
		// The merge request is fetched here only to get the id used in the delete call and in the
		// log message.
		GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryPath, input.mergeRequest.getId());
		// Only the first note of each discussion is deleted, and that note is the tool's own
		// comment.
		for (GitLabDiscussion existingDiscussion : filterNonMelnevoDiscussions(
				helperClient.listOpenOrResolvedMergeRequestDiscussions(),
				filterPredicate)) {
			if (discussionShouldNotBeDeleted(existingDiscussion)) {
				continue;
			}

			try {
				client.deleteMergeRequestNote(repositoryPath, gitLabMergeRequest.id(), existingDiscussion.getFirstNoteId());
			} catch (ServiceCallException e) {
				LOGGER.error("Failed to delete Merge Request comment " + existingDiscussion.getFirstNoteId() + " for "
						+ "Merge Request " + gitLabMergeRequest.id() + " (" + e.getStatusCode() + " - "
						+ e.getStatusMessage() + ")");
			}
		}
	}

	/**
	 * Denotes whether we want to delete a certain discussion.
	 */
	private static boolean discussionShouldNotBeDeleted(GitLabDiscussion discussion) {
		// Returns true (keep) for any resolved discussion. For unresolved ones the cases are: a
		// single note gives false (delete); notes [tool, system, tool] are all by the first author
		// or system, giving false (delete); notes [tool, other user] give true (keep).
		return discussion.isResolved()
				// there is only one comment and we want to delete that
				|| (discussion.getNotes().size() != 1
				// there are only direct answers to the comment and no other ones (answers tended to by others)
				&& !repliesOnlyByMelnevoOrSystemNotes(discussion.getNotes()));
	}

	private static boolean repliesOnlyByMelnevoOrSystemNotes(List<GitLabNote> notes) {
		// Expects a non-empty list, because getFirst throws on an empty one. The first note's
		// author stands for the tool account, since the shown callers pass only discussions
		// already filtered as tool comments.
		String authorOfOriginalComment = notes.getFirst().getUsername();
		return notes.stream().allMatch(note -> note.isSystemNote() || note.getUsername().equals(authorOfOriginalComment));
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) throws ServiceCallException {
		String repositoryPath = getRepositoryName(schedulingParams.connector());
		// The description is read fresh, so the warning is merged into whatever text the merge
		// request holds right now.
		GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryPath, input.mergeRequest.getId());
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage, gitLabMergeRequest.description(), MARKER_START, MARKER_END,
				commentLimitWarningFormat);
		// Overwrites the whole description with the compiled text.
		client.updateMergeRequestDescription(repositoryPath, gitLabMergeRequest.id(), newDescription);
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Inline comments are the only mechanism, whatever the connector configuration holds.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeAsMarkdown) throws ServiceCallException, StorageException {
		String repositoryPath = getRepositoryName(schedulingParams.connector());
		GitLabMergeRequest gitLabMergeRequest = client.getMergeRequest(repositoryPath, input.mergeRequest.getId());
		// The write happens through the callback. MergeRequestAnnotationUtils decides the final
		// text, and the connector's top-position setting decides where the badge goes.
		MergeRequestAnnotationUtils.updateDescription(gitLabMergeRequest.description(), badgeAsMarkdown, MARKER_START,
				MARKER_END, isBadgeSetToTopPosition(schedulingParams.connector()),
				newDescription -> client.updateMergeRequestDescription(repositoryPath, gitLabMergeRequest.id(),
						newDescription));
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {
		// No GitLab call is made, and callers always get VOTING_DISABLED.
		return VotingRecord.EVotingState.VOTING_DISABLED;
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism) throws ServiceCallException {
		MergeRequestSpecificGitLabClient helperClient = new MergeRequestSpecificGitLabClient(client,
				getRepositoryName(schedulingParams.connector()), input.mergeRequest.getId());
		// The source commit is passed on so that discussions resolved as outdated can get a reply
		// explaining why.
		updateDiscussions(reviewComments, helperClient, input.sourceCommit);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
														MergeRequestAnnotationInput input) throws ServiceCallException {
		MergeRequestSpecificGitLabClient helperClient = new MergeRequestSpecificGitLabClient(client,
				getRepositoryName(schedulingParams.connector()), input.mergeRequest.getId());

		// The list includes resolved discussions, which discussionShouldNotBeDeleted then keeps.
		List<GitLabDiscussion> existingDiscussions = helperClient.listOpenOrResolvedMergeRequestDiscussions();
		List<GitLabDiscussion> aggregatedMelnevoComments = CollectionUtils.filter(existingDiscussions,
				discussion -> CcpCommentUtils.isMelnevoTestGapSummaryComment(discussion.getFirstNoteBody()));
		// Unlike the inline limit path, a failed delete here is not caught, so it ends the loop
		// and reaches the caller.
		for (GitLabDiscussion existingAggregatedComment : aggregatedMelnevoComments) {
			if (discussionShouldNotBeDeleted(existingAggregatedComment)) {
				continue;
			}
			helperClient.deleteMergeRequestNote(existingAggregatedComment.getFirstNoteId());
		}
	}


	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long pullRequestId, String commentContent)
			throws ServiceCallException, IOException {
		MergeRequestSpecificGitLabClient helperClient = new MergeRequestSpecificGitLabClient(client,
				getRepositoryName(schedulingParams.connector()), pullRequestId);
		// Each call opens a new discussion. Older summaries are removed only by
		// deleteExistingTestGapSummaryComments.
		helperClient.createMergeRequestDiscussion(new GitLabNote(commentContent));
	}

	/**
	 * Matches new notes against existing Melnevo discussions. Finding comments are keyed by
	 * finding id, other test gap comments by normalized text. Whatever is left unmatched in the
	 * maps at the end is stale: findings are resolved and test gap comments deleted.
	 */
	private void updateDiscussions(List<IReviewComment> reviewComments,
			MergeRequestSpecificGitLabClient helperClient, CommitDescriptor sourceCommit) throws ServiceCallException {
		// Keyed by finding id. A second discussion with the same id replaces the first, so only
		// the last one is matched, updated or resolved.
		Map<String, GitLabDiscussion> existingDiscussionsByFindingId = new HashMap<>();
		// Keyed by normalized test gap text, so a new comment whose text differs only in what
		// normalisation strips still matches its existing discussion.
		Map<String, GitLabDiscussion> normalisedExistingTestGapComments = new HashMap<>();

		List<GitLabDiscussion> existingDiscussions = helperClient.listOpenOrResolvedMergeRequestDiscussions();
		// Only deletable tool comments are indexed. A discussion with a finding id never also goes
		// into the test gap map.
		for (GitLabDiscussion discussion : filterNonMelnevoDiscussions(existingDiscussions)) {
			Optional<String> findingsId = CcpCommentUtils.extractFindingsIdFromComment(discussion.getFirstNoteBody());
			findingsId.ifPresent(id -> existingDiscussionsByFindingId.put(id, discussion));
			if (findingsId.isPresent()) {
				continue;
			}
			Optional<String> normalizedTestGapComment =
					CcpCommentUtils.extractNormalizedTestGapComment(discussion.getFirstNoteBody());
			normalizedTestGapComment.ifPresent(comment -> normalisedExistingTestGapComments.put(comment, discussion));
		}

		// Matching must finish before the loops below, because removing an entry from a map is
		// what marks that discussion as still current.
		for (GitLabNote note : buildNewComments(reviewComments, helperClient)) {
			updateOrCreateMergeRequestDiscussion(helperClient, existingDiscussionsByFindingId,
					normalisedExistingTestGapComments, note);
		}

		// Leftover finding discussions are resolved with a reply rather than deleted.
		resolveMergeRequestDiscussions(helperClient, existingDiscussionsByFindingId, sourceCommit);
		// Leftover test gap discussions are deleted without the reply and author checks of the
		// other delete paths. A failed delete here propagates to the caller.
		for (GitLabDiscussion discussion : normalisedExistingTestGapComments.values()) {
			helperClient.deleteMergeRequestNote(discussion.getFirstNoteId());
		}
	}

	/**
	 * Resolves all merge request discussions that remain in {@code existingDiscussions}, i.e., which have not been
	 * updated above.
	 */
	private void resolveMergeRequestDiscussions(MergeRequestSpecificGitLabClient helperClient,
			Map<String, GitLabDiscussion> existingDiscussions, CommitDescriptor sourceCommit) {
		try {
			ReviewCommentResolutionReasonProvider commentResolutionProvider =
					new ReviewCommentResolutionReasonProvider(createReviewCommentResolutionReasonParameters(sourceCommit));
			for (String findingId : existingDiscussions.keySet()) {
				resolveMergeRequestDiscussion(helperClient, existingDiscussions, findingId, commentResolutionProvider);
			}
		} catch (StorageException e) {
			LOGGER.error("Resolving outdated merge request comments failed: " + e.getMessage(), e);
		}
	}

	private static void resolveMergeRequestDiscussion(MergeRequestSpecificGitLabClient helperClient,
			Map<String, GitLabDiscussion> existingDiscussions, String findingId,
			ReviewCommentResolutionReasonProvider commentResolutionProvider) throws StorageException {
		GitLabDiscussion discussion = existingDiscussions.get(findingId);
		// An already resolved discussion gets neither a second resolve nor another reply.
		if (!discussion.isResolved()) {
			try {
				helperClient.resolveMergeRequestDiscussion(discussion);
				// The reply is posted only after the resolve call succeeded. If resolving fails,
				// both steps are skipped for this finding and the loop goes on.
				String message = commentResolutionProvider.getMarkdownText(findingId);
				helperClient.replyToMergeRequestDiscussion(discussion, message);
			} catch (ServiceCallException e) {
				LOGGER.warn("Resolving outdated merge request comment for finding " + findingId + " failed: "
						+ e.getMessage(), e);
			}
		}
	}

	private static void updateOrCreateMergeRequestDiscussion(MergeRequestSpecificGitLabClient helperClient,
			Map<String, GitLabDiscussion> existingDiscussionsByFindingId,
			Map<String, GitLabDiscussion> normalisedExistingTestGapComments,
			GitLabNote note) {
		String newBody = note.getBody();
		// A finding id takes precedence. A body without one is treated as a possible test gap
		// comment.
		Optional<String> findingIdInNewBody = CcpCommentUtils.extractFindingsIdFromComment(newBody);

		try {
			if (findingIdInNewBody.isPresent()) {
				// Finding comments
				String findingId = findingIdInNewBody.get();

				GitLabDiscussion existingDiscussion = existingDiscussionsByFindingId.get(findingId);
				// Updates only when the normalized text changed and the first note's author is not
				// a ghost-prefixed user. If either check fails, no update call is made, but the
				// discussion still counts as matched below.
				if (existingDiscussion != null
						&& !CcpCommentUtils.normalizeCommentText(newBody)
								.equals(CcpCommentUtils.normalizeCommentText(existingDiscussion.getFirstNoteBody()))
						&& !discussionCreatedByDeletedUser(existingDiscussion)) {
					helperClient.updateMergeRequestDiscussion(existingDiscussion, newBody);
				}

				// Even if we updated the comment, we remove it so we don't later resolve it
				if (existingDiscussionsByFindingId.remove(CcpCommentUtils.normalizeCommentText(findingId)) != null) {
					return;
				}
			}

			// Test gap comments
			Optional<String> normalizedTestGapComment = CcpCommentUtils.extractNormalizedTestGapComment(newBody);
			// A matching test gap discussion is left unchanged and taken out of the map, so it is
			// not deleted later.
			if (normalizedTestGapComment.isPresent() &&
					normalisedExistingTestGapComments.remove(normalizedTestGapComment.get()) != null) {
				return;
			}

			// Reached only by notes that have no existing counterpart.
			helperClient.createMergeRequestDiscussion(note);
		} catch (ServiceCallException | UnsupportedEncodingException e) {
			// Errors are logged per note, so one failed post does not stop the remaining notes.
			LOGGER.error("Posting merge request comment for note: " + note + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns whether a finding was posted by a user that was deleted from GitLab later, such that we cannot update the
	 * finding any more.
	 */
	private static boolean discussionCreatedByDeletedUser(GitLabDiscussion existingDiscussion) {
		// Comments of deleted users are attributed to a user whose name starts with "ghost", e.g. "ghost-138f71ddea"
		return existingDiscussion.getFirstNote().getUsername().startsWith(GITLAB_GHOST_USER_PREFIX);
	}

	private List<GitLabNote> buildNewComments(List<IReviewComment> reviewComments,
											  MergeRequestSpecificGitLabClient helperClient) throws ServiceCallException {
		// The merge request is fetched with its changes so that comments not in the merge request
		// can be dropped before notes are built.
		GitLabMergeRequest mergeRequest = helperClient.getMergeRequestWithChanges();
		List<IReviewComment> relevantComments = GitLabUtils.filterCommentsNotInMergeRequest(reviewComments, mergeRequest);
		return new GitLabNoteBuilder(mergeRequest, client::getVersion).buildNotes(relevantComments);
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITLAB;
	}

	@VisibleForTesting
	public static List<GitLabDiscussion> filterNonMelnevoDiscussions(List<GitLabDiscussion> discussions) {
		// Returns the discussions to process, namely those whose first note is a deletable tool
		// comment. All others, including comments written by people, are dropped.
		return filterNonMelnevoDiscussions(discussions,
				discussion -> CcpCommentUtils.isDeletableMelnevoComment(discussion.getFirstNoteBody()));
	}

	private static List<GitLabDiscussion> filterNonMelnevoDiscussions(List<GitLabDiscussion> discussions,
																		Predicate<GitLabDiscussion> filterPredicate) {
		return CollectionUtils.filter(discussions, filterPredicate);
	}

}
