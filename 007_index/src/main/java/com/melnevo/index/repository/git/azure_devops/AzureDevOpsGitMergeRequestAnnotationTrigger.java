/*
 * Annotates Azure DevOps pull requests: it posts a build status that becomes the vote, keeps
 * Melnevo inline threads in step with the current review comments, writes badges and limit
 * warnings into a marked block of the description, and posts or removes test-gap summaries. The
 * client field is built in createMergeRequestProvider and every other method reads it, so that
 * method must run first. Inline sync loads the existing Melnevo threads and matches new threads to
 * them by finding id or by normalised test-gap text. It then updates or creates threads and
 * finally resolves whatever stayed unmatched, and comments that users replied to are resolved
 * rather than deleted.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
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
import org.solmerio.lib.commons.string.StringUtils;

/** Triggers analysis of an Azure DevOps pull requests and adds related findings and badges to the pull request. */
public class AzureDevOpsGitMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Assigned on each createMergeRequestProvider call and read by all later methods; it is null
	 * until then, and its repository name is used for every thread, status and description
	 * request.
	 */
	private AzureDevOpsGitClient client;

	@Override
	protected AzureDevOpsGitMergeRequestProvider createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// Credentials come from the connector configuration and global storage; a StorageException
		// here aborts provider creation before any client exists.
		ExternalCredentials credentials = MergeRequestUpdateTriggerBase.extractCredentials(schedulingParameters.connector(),
				indexLayer.openGlobalStorageSystem());
		String repositoryName = getRepositoryName(schedulingParameters.connector());
		// The same client serves the returned provider and every annotation call below, so both
		// work against the same repository.
		client = new AzureDevOpsGitClient(credentials, repositoryName, StorageException::new, LOGGER);
		return new AzureDevOpsGitMergeRequestProvider(repositoryName, client);
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// Only comments whose content is recognised as a Melnevo findings comment are handled;
		// test-gap comments go through the sibling method with its own predicate.
		deleteInlineCommentsAfterCommentLimitExceeded(input,
				comment -> CcpCommentUtils.isMelnevoFindingsComment(comment.getContent()));
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		deleteInlineCommentsAfterCommentLimitExceeded(input,
				comment -> CcpCommentUtils.isMarkdownMelnevoTestGapComment(comment.getContent()));
	}

	private void deleteInlineCommentsAfterCommentLimitExceeded(MergeRequestAnnotationInput input,
			Predicate<AzureDevOpsGitThreadCommentDto> filter) throws ServiceCallException {
		String repositoryName = client.getRepositoryName();
		// The pull request is fetched to obtain its id as an int, the type the thread endpoints
		// take.
		int pullRequestId = client.getPullRequest(input.mergeRequest.getId()).getId();
		List<AzureDevOpsGitPullRequestThreadDto> melnevoThreads = client.getMelnevoThreads(repositoryName,
				pullRequestId);
		for (AzureDevOpsGitPullRequestThreadDto thread : melnevoThreads) {
			if (thread.isResolved()) {
				/* we don't need to resolve already resolved threads */
				continue;
			}
			// Only comments matching the caller's predicate are handed on, but the full thread
			// comment list is still used inside deleteInlineComments to look for replies.
			List<AzureDevOpsGitThreadCommentDto> melnevoComments = CollectionUtils.filter(thread.getComments(),
					filter);
			deleteInlineComments(repositoryName, pullRequestId, thread, melnevoComments,
					"The number of line comments exceeds the configured limit so that this comment is no longer updated and may be outdated.");
		}
	}

	private void deleteInlineComments(String repositoryName, int pullRequestId,
			AzureDevOpsGitPullRequestThreadDto thread, List<AzureDevOpsGitThreadCommentDto> melnevoComments,
			String resolutionMessage) throws ServiceCallException {
		// Deletes each given comment unless some comment in the thread names it as parent; then
		// the whole thread is resolved as closed with the given message so the user's reply stays
		// visible. Example: Melnevo comment 4 with a reply whose parent id is 4 resolves the
		// thread, while comment 4 without replies is deleted.
		for (AzureDevOpsGitThreadCommentDto melnevoComment : melnevoComments) {
			// The reply search runs over all comments of the thread, not just the filtered Melnevo
			// ones, so user replies are found.
			if (!hasReplies(melnevoComment.getId(), thread.getComments())) {
				client.deletePullRequestComment(repositoryName, pullRequestId, thread.getId(), melnevoComment);
			} else {
				/* this comment has already replies by users, so we set it to resolved instead of deleting it */
				resolvePullRequestThread(repositoryName, pullRequestId, thread, "closed", resolutionMessage);
			}
		}
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat) throws ServiceCallException {
		AzureDevOpsGitPullRequestDto pullRequest = client.getPullRequest(input.mergeRequest.getId());
		// The warning is placed between the Melnevo start and end markers, so later updates
		// replace only that block and keep the user's own description text.
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(commentLimitWarningExceededMessage,
				pullRequest.getDescription(), "[//]: # (Melnevo start)", "[//]: # (Melnevo end)",
				commentLimitWarningFormat);
		// The whole description is written back; text outside the markers comes from the pull
		// request fetched above.
		client.updatePullRequestDescription(client.getRepositoryName(), pullRequest.getId(),
				new AzureDevOpsGitPullRequestDescriptionDto(newDescription));
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Inline comments are the only mechanism used here, whatever the connector configuration
		// holds.
		return EnumSet.of(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
	}

	@Override
	protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeAsMarkdown) throws ServiceCallException, StorageException {
		AzureDevOpsGitPullRequestDto pullRequest = client.getPullRequest(input.mergeRequest.getId());
		// The connector decides whether the badge block goes at the top; updateDescription passes
		// the rebuilt text to the callback, which writes it to the pull request.
		MergeRequestAnnotationUtils.updateDescription(pullRequest.getDescription(), badgeAsMarkdown, "[//]: # (Melnevo start)",
				"[//]: # (Melnevo end)", isBadgeSetToTopPosition(schedulingParams.connector()),
				newDescription -> client.updatePullRequestDescription(client.getRepositoryName(), pullRequest.getId(),
						new AzureDevOpsGitPullRequestDescriptionDto((String) newDescription)));
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		return postBuildStatus(input, schedulingParams.linkProvider());
	}

	private VotingRecord.EVotingState postBuildStatus(MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) throws ServiceCallException {
		long pullRequestId = input.mergeRequest.getId();
		// The current iteration count is fetched on every vote and passed into the status object.
		int pullRequestIterationsCount = client.getPulLRequestIterationsCount(pullRequestId);
		AzureDevOpsGitPullRequestStatusDto pullRequestStatus = createPullRequestStatus(input, linkProvider,
				pullRequestIterationsCount);
		client.createPullRequestStatus(client.getRepositoryName(), (int) pullRequestId, pullRequestStatus);
		// The vote is read back from the state just posted: only "succeeded" counts as positive,
		// so any added finding for voting yields a negative vote.
		if (pullRequestStatus.getState().equals("succeeded")) {
			return VotingRecord.EVotingState.VOTED_POSITIVE;
		} else {
			return VotingRecord.EVotingState.VOTED_NEGATIVE;
		}
	}

	private static AzureDevOpsGitPullRequestStatusDto createPullRequestStatus(MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider, int iterationsCount) {
		// Zero added findings for voting give state "succeeded" with "No new Melnevo findings";
		// any positive count gives "failed". The target link points at the merge request details
		// page built by the link provider.
		String targetUrl = input.createMergeRequestDetailsLink(linkProvider);
		String requiredStatus = "succeeded";
		String description = "No new Melnevo findings";
		int addedFindingsForVoting = input.getAddedFindingsForVoting().size();
		if (addedFindingsForVoting > 0) {
			requiredStatus = "failed";
			// For example 3 findings give "3 new Melnevo findings", while 1 stays singular.
			description = addedFindingsForVoting + " new Melnevo finding";
			description = StringUtils.pluralize(description, addedFindingsForVoting);
		}
		// Context name and genre are fixed, so every run posts its status under the same context.
		return new AzureDevOpsGitPullRequestStatusDto(requiredStatus, description,
				new AzureDevOpsGitStatusContextDto("Melnevo", "melnevo-findings"), targetUrl, iterationsCount);
	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism mechanism) throws ServiceCallException {
		String repositoryName = client.getRepositoryName();
		// The long id is narrowed to int for the thread endpoints.
		int pullRequestId = (int) input.mergeRequest.getId();

		// Update existing threads or create new threads, then close outdated Melnevo threads
		updatePullRequestThreads(reviewComments, repositoryName, pullRequestId, input.sourceCommit);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		String repositoryName = client.getRepositoryName();
		int pullRequestId = (int) input.mergeRequest.getId();
		// Every comment of each unresolved aggregated test-gap thread is passed on, so each is
		// deleted unless replied to, in which case the thread is resolved as closed.
		List<AzureDevOpsGitPullRequestThreadDto> existingThreads = client.getMelnevoAggregatedTestGapThreads(
				repositoryName, pullRequestId);
		for (AzureDevOpsGitPullRequestThreadDto thread : existingThreads) {
			if (thread.isResolved()) {
				continue; // skip already resolved threads
			}
			deleteInlineComments(repositoryName, pullRequestId, thread, thread.getComments(),
					"This comment is no longer valid and may be outdated.");
		}
	}

	@Override
	protected void postTestGapSummaryComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams, long pullRequestId,
			String commentContent) throws ServiceCallException {
		// Each call creates a new thread; no existing summary thread is looked up here.
		client.createPullRequestThread(client.getRepositoryName(), (int) pullRequestId,
				new AzureDevOpsGitPullRequestThreadDto(commentContent, null));
	}

	private static boolean hasReplies(int id, List<AzureDevOpsGitThreadCommentDto> melnevoComments) {
		// True if any comment in the list has this id as its parent id; callers pass the whole
		// thread.
		return melnevoComments.stream().anyMatch(comment -> comment.getParentCommentId() == id);
	}

	/**
	 * <ul>
	 *     <li>Create a partition between existing Melnevo comments and to be added comment</li>
	 *     <li>Resolve Melnevo threads not in findings to add (i.e. need to be closed as they are outdated)</li>
	 *     <li>Update Melnevo threads in findings to add (replace existing comment)</li>
	 *     <li>Add each thread to add if there is no thread with the same content</li>
	 * </ul>
	 */
	@SuppressWarnings("deprecation")
	private void updatePullRequestThreads(List<IReviewComment> reviewComments, String repositoryName, int pullRequestId,
		CommitDescriptor sourceCommit)  throws ServiceCallException {
		List<AzureDevOpsGitPullRequestThreadDto> melnevoThreads = client.getMelnevoThreads(repositoryName,
				pullRequestId);
		// Existing threads are keyed by finding id, and the rest by normalised test-gap text; a
		// thread with a finding id never enters the second map. Two threads with the same key keep
		// only the later one.
		Map<String, AzureDevOpsGitPullRequestThreadDto> findingsIdToThread = new HashMap<>();
		Map<String, AzureDevOpsGitPullRequestThreadDto> normalisedExistingTestGapComments = new HashMap<>();

		for (AzureDevOpsGitPullRequestThreadDto thread : melnevoThreads) {
			String melnevoComment = getFirstCommentContentOfMelnevoThread(thread);
			Optional<String> findingsId = CcpCommentUtils.extractFindingsIdFromComment(melnevoComment);
			findingsId.ifPresent(s -> findingsIdToThread.put(s, thread));
			if (findingsId.isPresent()) {
				continue;
			}
			Optional<String> normalisedTestGapComment = CcpCommentUtils.extractNormalizedTestGapComment(
					melnevoComment);
			normalisedTestGapComment.ifPresent(comment -> normalisedExistingTestGapComments.put(comment, thread));
		}

		// Each match removes its entry from these maps, so after the loop they hold only threads
		// with no counterpart among the new comments.
		for (AzureDevOpsGitPullRequestThreadDto newThread : createPullRequestThreads(reviewComments, repositoryName,
				pullRequestId)) {
			updateOrCreatePullRequestThread(newThread, findingsIdToThread, normalisedExistingTestGapComments,
					repositoryName, pullRequestId);
		}

		// Must run after the loop: whatever is still in the maps is resolved as outdated.
		resolvePullRequestThreads(findingsIdToThread, normalisedExistingTestGapComments, sourceCommit, repositoryName,
				pullRequestId);
	}

	private List<AzureDevOpsGitPullRequestThreadDto> createPullRequestThreads(List<IReviewComment> reviewComments,
			String repositoryName, int pullRequestId) throws ServiceCallException {
		List<AzureDevOpsGitPullRequestThreadDto> threadsToBeAdded = new ArrayList<>();
		// Review comments whose uniform path is not among the pull request's files are dropped
		// before grouping; the set gives constant-time lookups.
		Set<String> pullRequestFiles = new HashSet<>(client.getPullRequestFiles(repositoryName, pullRequestId));

		/* Create comments for files in the pull request */
		Map<String, List<IReviewComment>> pathToFindings = reviewComments.stream()
				.filter(comment -> pullRequestFiles.contains(comment.getLocation().getUniformPath()))
				.collect(Collectors.groupingBy(commentProvider -> commentProvider.getLocation().getUniformPath()));
		// Example: two comments on a.java and one on b.java form two path groups, each then split
		// into one thread per start line.
		pathToFindings.forEach((path, reviewCommentsForPath) -> threadsToBeAdded.addAll(
				getInlineCommentsForPath(path, reviewCommentsForPath)));
		return threadsToBeAdded;
	}

	private void updateOrCreatePullRequestThread(AzureDevOpsGitPullRequestThreadDto newThread, Map<String,
		AzureDevOpsGitPullRequestThreadDto> existingThreadsByFindingId, Map<String, AzureDevOpsGitPullRequestThreadDto>
		normalisedExistingTestGapComments, String repositoryName, int pullRequestId) throws ServiceCallException {
		// A known finding id is removed from its map so it is not resolved later; then a resolved
		// thread is left as is, identical normalised text is skipped, and otherwise the first
		// comment is rewritten. Without such a match, an existing test-gap text is claimed and
		// skipped, and anything else becomes a new thread.
		String newCommentContent = getFirstCommentContentOfMelnevoThread(newThread);

		Optional<String> findingsId = CcpCommentUtils.extractFindingsIdFromComment(newCommentContent);
		if (!findingsId.isEmpty() && existingThreadsByFindingId.containsKey(findingsId.get())) {
			// Removal happens before the resolved check, so a resolved thread is neither reopened
			// nor resolved again at the end.
			AzureDevOpsGitPullRequestThreadDto existingThread = existingThreadsByFindingId.remove(findingsId.get());
			if (existingThread.isResolved()) {
				/* skip, as the existing thread is already resolved */
				return;
			}
			String existingCommentContent = getFirstCommentContentOfMelnevoThread(existingThread);
			if (CcpCommentUtils.normalizeCommentText(newCommentContent)
					.equals(CcpCommentUtils.normalizeCommentText(existingCommentContent))) {
				/* skip, as the finding already exists with the same text */
				return;
			}
			// Only the first comment, the one Melnevo posted, is rewritten; user replies stay
			// unchanged.
			AzureDevOpsGitThreadCommentDto existingMelnevoComment = existingThread.getComments().get(0);

			client.updateThreadComment(repositoryName, pullRequestId, existingThread.getId(),
					existingMelnevoComment.getId(), newCommentContent);
			return;
		}

		Optional<String> normalizedTestGapComment = CcpCommentUtils.extractNormalizedTestGapComment(newCommentContent);
		// remove returns null when no thread had this text, so lookup and claim happen in one
		// step; a test-gap text posted twice is created only once per existing thread.
		if (normalizedTestGapComment.isPresent() && normalisedExistingTestGapComments.remove(
				normalizedTestGapComment.get()) != null) {
			return; // skip, as the test gap comment already exists
		}

		// Reached for unseen finding ids as well as new test-gap texts.
		client.createPullRequestThread(repositoryName, pullRequestId, newThread);
	}

	private void resolvePullRequestThreads(Map<String, AzureDevOpsGitPullRequestThreadDto> existingThreadsByFindingId, Map<String, AzureDevOpsGitPullRequestThreadDto> normalisedExistingTestGapComments, CommitDescriptor sourceCommit, String repositoryName, int pullRequestId) throws ServiceCallException {
		try {
			// Finding threads get a per-finding reason from the resolution provider, test-gap
			// threads a fixed text; both are set to status fixed.
			ReviewCommentResolutionReasonProvider commentResolutionProvider = new ReviewCommentResolutionReasonProvider(
					createReviewCommentResolutionReasonParameters(sourceCommit));
			for (Map.Entry<String, AzureDevOpsGitPullRequestThreadDto> entry : existingThreadsByFindingId.entrySet()) {
				String findingId = entry.getKey();
				String message = commentResolutionProvider.getMarkdownText(findingId);
				resolvePullRequestThread(repositoryName, pullRequestId, entry.getValue(), "fixed", message);
			}
			for (Map.Entry<String, AzureDevOpsGitPullRequestThreadDto> entry : normalisedExistingTestGapComments.entrySet()) {
				resolvePullRequestThread(repositoryName, pullRequestId, entry.getValue(), "fixed", "The test gap was resolved by an update to the code or a new vote.");
			}
		} catch (StorageException e) {
			// A StorageException thrown in the block stops the remaining resolutions and is only
			// logged, while a ServiceCallException still reaches the caller.
			LOGGER.error("Resolving outdated pull request comments failed: " + e.getMessage(), e);
		}
	}

	private void resolvePullRequestThread(String repositoryName, int pullRequestId,
							  AzureDevOpsGitPullRequestThreadDto thread, String threadStatus, String message) throws ServiceCallException {
		// Already resolved threads are skipped, so no second status change or message is posted.
		if (thread.isResolved()) {
			return;
		}
		// The status change comes before the explanatory comment is appended to the thread.
		client.updatePullRequestThreadStatus(repositoryName, pullRequestId, thread.getId(), threadStatus);

		AzureDevOpsGitThreadCommentDto comment = new AzureDevOpsGitThreadCommentDto(message);
		client.addCommentToPullRequestThread(repositoryName, pullRequestId, thread.getId(), comment);
	}

	private static String getFirstCommentContentOfMelnevoThread(AzureDevOpsGitPullRequestThreadDto thread) {
		// Every Melnevo thread starts with the comment Melnevo posted, and matching depends on
		// reading it.
		CCSMAssert.isNotEmpty(thread.getComments(), "A Melnevo thread must have at least one comment.");
		return thread.getComments().get(0).getContent();
	}

	private static List<AzureDevOpsGitPullRequestThreadDto> getInlineCommentsForPath(String path, List<IReviewComment> reviewComments) {
		List<AzureDevOpsGitPullRequestThreadDto> fileComments = new ArrayList<>();
		Map<Integer, List<IReviewComment>> lineToFindingsMap = reviewComments.stream().collect(
				Collectors.groupingBy(IReviewComment::getStartLine));
		lineToFindingsMap.forEach((line, reviewCommentsForLine) -> {
			String text = CcpCommentUtils.createInlineCommentMarkdownContent(reviewCommentsForLine, line);
			fileComments.add(new AzureDevOpsGitPullRequestThreadDto(path, text, line, 1, line, Integer.MAX_VALUE));
		});
		return fileComments;
	}

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.AZURE_DEVOPS_GIT;
    }
}
