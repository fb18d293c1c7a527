/*
 * Posts analysis results to a Bitbucket Server pull request by filling in the platform-specific
 * steps of the base annotation trigger. createMergeRequestProvider has to run first, because it
 * builds the REST client, credentials and repository identifier that the other methods read from
 * fields. Votes become commit statuses, sent through the new or the legacy endpoint depending on a
 * server version check that is cached once, and can also become a pull request review. Badges go
 * into a marked section of the description or into a general comment. Line-level results become
 * inline diff comments, Code Insights annotations, or both, and each of these paths ends by
 * replacing the in-progress Code Insights report with a concluded one. Stale own comments are
 * deleted or, if someone replied to them, marked outdated with a reply.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import static com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase.extractCredentials;
import static com.melnevo.index.merge_request.voting.VotingException.Skipped.Reason.ALREADY_VOTED;
import static com.melnevo.index.repository.git.bitbucket.server.BitbucketServerCodeInsightReportCreator.getAnalysisInProgressText;
import static com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils.createCodeInsightAnnotationsFromFindings;
import static com.melnevo.index.repository.git.bitbucket.server.BitbucketServerUtils.createInlineComments;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.extractFindingIdFromComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.extractNormalizedTestGapComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.isDeletableMelnevoComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.isMarkdownMelnevoTestGapComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.isMelnevoBadgeComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.isMelnevoFindingsComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.isMelnevoTestGapSummaryComment;
import static com.melnevo.index.repository.git.common.CcpCommentUtils.normalizeCommentText;
import static com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements.isOptionEnabled;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED;
import static com.melnevo.index.repository.git.common.VotingConnectorUtils.computeLineCoverageVotingInfo;
import static com.melnevo.index.repository.git.common.VotingConnectorUtils.computeTestGapVotingInfo;
import static com.melnevo.index.repository.git.common.VotingConnectorUtils.getBuildIncludeExcludePatterns;
import static org.solmerio.engine.core.logging.LoggingUtils.INTERACTION;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase.MergeRequestAnnotationMechanism;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase.JobParameter;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingException.Skipped;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerReviewer;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitbucketServerDiffPath;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerCodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.EBitbucketServerCodeStatus;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.IVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.IVotingInfoWithRequirementsCheck;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;

import jakarta.ws.rs.core.Response.Status;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.version.Version;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Annotates pull requests on Bitbucket Server with commit statuses, comments and Code Insights reports. */
public class BitbucketServerMergeRequestAnnotationTrigger extends
		MergeRequestAnnotationTriggerBase<BitbucketServerPullRequest, CommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * These markers delimit the Melnevo-owned section of the pull request description. Changing
	 * them would leave earlier sections unrecognized, so they would be duplicated instead of
	 * replaced.
	 */
	public static final String MARKER_START = "[//]: # (Melnevo start)";
	public static final String MARKER_END = "[//]: # (Melnevo end)";

	/**
	 * Matched as a substring of a 409 response body in logServiceCallFailures, to tell an outdated
	 * pull request apart from other conflicts.
	 */
	private static final String OUTDATED_PULL_REQUEST_MESSAGE = "You are attempting to add a comment on an out-of-date pull request";
	/**
	 * Posted as a reply to an own comment that cannot be deleted.
	 * declareCommentPotentiallyOutdated also searches existing replies for this exact text so the
	 * reply is posted only once. Changing the text would let a second reply appear on comments
	 * that were marked earlier.
	 */
	private static final String COMMENT_OUTDATED_TEXT = "This comment is potentially outdated! It could not be deleted because someone replied to it.";

	/** The amount of files the PR can contain for us to be able to fetch all the changes and post comments. */
	private static final long MAX_BITBUCKET_FILES_CHANGED_PER_PR = Long
			.parseLong(System.getProperty("com.melnevo.max-bitbucket-changes-per-pull-request", "1000"));
	/**
	 * Bitbucket Server 7.4 and later receive commit statuses through the repository-scoped
	 * endpoint; older or undeterminable versions use the legacy endpoint, as decided in
	 * bitbucketVersionSupportsNewCommitStatusApi.
	 */
	private static final Version MIN_VERSION_FOR_NEW_COMMIT_STATUS_API = new Version(7, 4);
	/**
	 * Client, credentials and repository identifier are assigned in createMergeRequestProvider, or
	 * by the testing constructor, and read by most other methods, so they must be set before any
	 * annotation step runs.
	 */
	private BitbucketServerClient client;
	private ExternalAccount credentials;
	private BitbucketServerRepositoryIdentifier repositoryIdentifier;
	/**
	 * Guava's memoize runs the version check on the first get and caches the result for the
	 * lifetime of this instance, including a false caused by a failed lookup. The first get must
	 * therefore come after client is set.
	 */
	private final Supplier<Boolean> isNewCommitStatusApiSupported = Suppliers
			.memoize(this::bitbucketVersionSupportsNewCommitStatusApi);

	/**
	 * Leaves client, credentials and repository identifier null until createMergeRequestProvider
	 * assigns them.
	 */
	public BitbucketServerMergeRequestAnnotationTrigger() {
	}

	@VisibleForTesting
	protected BitbucketServerMergeRequestAnnotationTrigger(BitbucketServerClient client,
			BitbucketServerRepositoryIdentifier repositoryIdentifier) {
		// Credentials stay null on this path, so getCredentials returns null for objects built
		// with this constructor.
		this.client = client;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/**
	 * If at least one reviewer in the given pull request is invalid (e.g. belongs to another server instance) in the
	 * pull request, a list of reviewers without those invalid users is returned. Otherwise, <code>null</code> is
	 * returned.
	 */
	@VisibleForTesting
	/* package */ static @Nullable BitbucketServerReviewer[] handleInvalidReviewersException(
			@Language("JSON") String responseBody,
			BitbucketServerPullRequest pullRequest
	) throws ServiceCallException {
		JsonNode response;
		try {
			// A body that is not valid JSON surfaces as ServiceCallException, so callers handle it
			// like any other failed call.
			response = JsonUtils.deserializeFromJson(responseBody);
		} catch (JsonSerializationException e) {
			throw new ServiceCallException("Could not deserialize JSON response", e);
		}
		// Only the first entry of the errors array is inspected; any further errors in the same
		// response are ignored.
		JsonNode firstError = response.get("errors").get(0);
		if (!"com.atlassian.bitbucket.pull.InvalidPullRequestReviewersException"
				.equals(firstError.get("exceptionName").textValue())) {
			// Any other exception name means the conflict is not about reviewers. Null tells
			// handle409Error to reschedule instead of retrying.
			return null;
		}

		// Copied into a mutable list because List.of is immutable and removeIf has to modify it;
		// the pull request's own array is not changed.
		List<BitbucketServerReviewer> reviewers = new ArrayList<>(List.of(pullRequest.reviewers()));
		for (JsonNode reviewerError : firstError.get("reviewerErrors")) {
			// Only the "is not a user." reason can be repaired by dropping the reviewer. Any other
			// reviewer error aborts the whole repair with an exception.
			if (!reviewerError.get("message").textValue().endsWith("is not a user.")) {
				throw new ServiceCallException("Could not fix reviewer error for BitbucketServer merge request.");
			}
			String user = reviewerError.get("context").textValue();
			// Matches by the user name taken from the error context. For example, reviewers u1 and
			// u2 with one error naming u2 leave [u1]. A name that matches nobody removes nothing,
			// so the returned array can equal the original.
			reviewers.removeIf(reviewer -> reviewer.user().name().equals(user));
			LOGGER.debug("Removing invalid reviewer {} from pull request.", user);
		}
		// An array is returned even when every reviewer was removed; an empty array is still
		// non-null, so the caller retries with no reviewers.
		return reviewers.toArray(new BitbucketServerReviewer[0]);
	}

	@Override
	protected MergeRequestProvider<BitbucketServerPullRequest, CommitStatus> createMergeRequestProvider(
			SchedulingParameters schedulingParameters
	) throws StorageException {
		// If credential extraction fails, StorageException propagates before any field of this
		// instance is changed.
		credentials = extractCredentials(schedulingParameters.connector(),
				indexLayer.openGlobalStorageSystem());
		// Every later REST call goes through this client, so it replaces any client left over from
		// an earlier run of this instance.
		client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password, LOGGER);
		// Stored in a field and also handed to the provider, so both work on the same repository.
		repositoryIdentifier = BitbucketServerRepositoryIdentifier
				.fromRepositoryPath(getRepositoryPath(schedulingParameters.connector()));
		// The connector's build include/exclude patterns are passed on to the provider.
		return new BitbucketServerMergeRequestProvider(repositoryIdentifier, client,
				getBuildIncludeExcludePatterns(schedulingParameters.connector()));
	}

	@Override
	protected void handleVotingException(SchedulingParameters schedulingParameters, MergeRequest mergeRequest,
			VotingException votingException
	) {
		// With the in-progress notification toggle off, this method leaves the Code Insights
		// report untouched.
		if (!EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
			return;
		}

		// Shadows the field; it is rebuilt from the connector on each call.
		PlatformRepositoryIdentifier repositoryIdentifier = getPlatformRepositoryIdentifier(
				schedulingParameters.connector());
		try {
			// The report's details must exactly equal the in-progress text for this source head. A
			// report from a finished run, or for another commit, does not match and is left as it
			// is.
			Optional<BitbucketServerCodeInsightReport> existingReport = getExistingReport(mergeRequest,
					repositoryIdentifier);
			// only update the the Code Insights report if Melnevo has created one
			// (i.e. the Analysis-In-Progress report exists)
			if (existingReport.isEmpty() || !getAnalysisInProgressText(mergeRequest.sourceHead)
					.equals(existingReport.get().details())) {
				LOGGER.debug(INTERACTION, "No clean up required: No existing pending report found.", votingException);
				return;
			}

			BitbucketServerCodeInsightReportCreator reportCreator = new BitbucketServerCodeInsightReportCreator(
					mergeRequest, schedulingParameters.linkProvider());
			BitbucketServerCodeInsightReport report;
			// A skipped analysis replaces the in-progress report with a skipped report; any other
			// voting failure gets an error report instead.
			if (votingException instanceof Skipped skipped) {
				if (skipped.getReason() == ALREADY_VOTED) {
					// don't reset the conclusion of an existing Code Insights report
					return;
				}

				// The skipped path deletes the existing report before posting the new one, while
				// the error path posts without deleting first.
				client.deleteMelnevoReport(repositoryIdentifier, mergeRequest.sourceHead);
				report = reportCreator.createAnalysisSkippedReport(skipped.getMessage());
			} else {
				report = reportCreator.createAnalysisErrorReport(votingException.getMessage());
			}

			// Posted for the source head commit, where the in-progress report was found.
			client.postCodeInsightReport(mergeRequest.sourceHead, mergeRequest.identifier, report);
		} catch (ServiceCallException e) {
			// Failures here are logged and not rethrown, so the method returns normally even when
			// the report could not be updated.
			LOGGER.atError().withThrowable(e)
					.log("Failed set conclusion for Code Insights report in merge request {}.",
							mergeRequest.identifier);
		}
	}

	/** Returns the existing Code Insights report for the given merge request. */
	private Optional<BitbucketServerCodeInsightReport> getExistingReport(
			MergeRequest mergeRequest, PlatformRepositoryIdentifier repositoryIdentifier
	) throws ServiceCallException {
		try {
			// A null result also maps to an empty Optional through ofNullable.
			return Optional.ofNullable(client.getMelnevoReport(repositoryIdentifier, mergeRequest.sourceHead));
		} catch (ServiceCallException e) {
			// Only 404 counts as "no report". Other status codes reach the caller, which in
			// handleVotingException means they are logged.
			if (e.getStatusCode() == 404) {
				// if there is no report, we just return an empty optional
				return Optional.empty();
			}
			throw e;
		}
	}

	/**
	 * Returns credentials, only for testing.
	 */
	@VisibleForTesting
	protected ExternalAccount getCredentials() {
		return credentials;
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
			String commentLimitWarningFormat
	) throws ServiceCallException {
		// get fresh data of pull request
		PlatformRepositoryIdentifier repositoryIdentifier = getPlatformRepositoryIdentifier(
				schedulingParams.connector());
		// The pull request is reloaded so that its description and version are current. Bitbucket
		// Server rejects an update carrying a stale version with a 409, which handle409Error then
		// processes.
		BitbucketServerPullRequest pullRequest = client.getPullRequest(repositoryIdentifier,
				input.mergeRequest.getId());

		// Builds the new description from the existing text, the two markers and the warning
		// format.
		String newDescription = MergeRequestAnnotationUtils
				.compileDescriptionWithLimitCommentWarning(commentLimitWarningExceededMessage,
						pullRequest.description(), MARKER_START, MARKER_END, commentLimitWarningFormat);
		try {
			// The current reviewers are sent along with the description, which is why invalid
			// reviewers can make this update fail.
			client.putPullRequestDescription(repositoryIdentifier, input.mergeRequest.getId(), pullRequest.version(),
					newDescription,
					pullRequest.reviewers());
		} catch (ServiceCallException e) {
			// handle409Error either returns a reduced reviewer list or throws, because
			// rescheduleTriggerIfNecessary always ends by throwing. Non-409 errors are rethrown
			// unchanged.
			BitbucketServerReviewer[] newReviewers = handle409Error(input, pullRequest, e);
			if (newReviewers != null) {
				// The retry reuses the version read above, and a failure here is not caught, so it
				// reaches the caller.
				client.putPullRequestDescription(repositoryIdentifier, input.mergeRequest.getId(),
						pullRequest.version(), newDescription, newReviewers);
			}
		}
	}

	/**
	 * Handles 409 conflict responses. Invalid reviewers are removed from the pull request; in all other cases the
	 * trigger is rescheduled and the exception is rethrown.
	 *
	 * @return a new list of reviewers if they were changed.
	 */
	private @Nullable BitbucketServerReviewer[] handle409Error(MergeRequestAnnotationInput input,
			BitbucketServerPullRequest pullRequest, ServiceCallException e
	) throws ServiceCallException {
		// Only conflicts are handled; for example, a 500 response is rethrown unchanged.
		if (e.getStatusCode() != 409) {
			throw e;
		}
		// Parsing can itself throw, for example when a reviewer error gives a reason other than
		// "is not a user.".
		BitbucketServerReviewer[] newReviewers = handleInvalidReviewersException(e.getResponseBody(), pullRequest);
		if (newReviewers != null) {
			// A non-null result is returned without rescheduling; the caller performs the single
			// retry.
			LOGGER.warn("Attempted to fix pull request by removing reviewers. Trying again.");
			return newReviewers;
		}
		// Schedules a rerun of the update trigger and then throws, so the caller receives the
		// exception instead of a null result.
		rescheduleTriggerIfNecessary(e, input);
		return null;
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(ConnectorConfiguration connector) {
		// Depending on two connector options, the set can be empty, hold one mechanism, or hold
		// both.
		Set<MergeRequestAnnotationMechanism> result = new HashSet<>();

		// Inline comments are disabled by default.
		if (isOptionEnabled(
				"Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments",
				false,
				connector
		)) {
			// Added only when the inline comments option is explicitly enabled, since its default
			// is false.
			result.add(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
		}

		if (isOptionEnabled(
				"Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report",
				true,
				connector
		)) {
			// Code Insights reporting stays on unless the connector turns it off, since its
			// default is true.
			result.add(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
		}

		return result;
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException {
		deleteInlineCommentsAfterCommentLimitExceeded(schedulingParams, input,
				comment -> isMelnevoFindingsComment(comment.getText()));
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException {
		deleteInlineCommentsAfterCommentLimitExceeded(schedulingParams, input,
				comment -> isMarkdownMelnevoTestGapComment(comment.getText()));
	}

	@VisibleForTesting
	public void deleteInlineCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, Predicate<BitbucketServerPullRequestComment> filterPredicate
	) throws ServiceCallException {
		LOGGER.traceEntry();

		// Iterates the connector's enabled mechanisms. Only the inline comment mechanism has
		// anything to delete, so with Code Insights alone the call makes no requests.
		for (MergeRequestAnnotationMechanism annotationMechanism : getMergeRequestAnnotationMechanisms(
				schedulingParams.connector())) {
			switch (annotationMechanism) {
				case INLINE_COMMENTS -> {
					// The changed paths bound the deletion: comments are fetched per changed file,
					// and the file-count limit may skip the deletion entirely.
					BitBucketServerPullRequestChanges changes = client
							.getPullRequestChanges(repositoryIdentifier, input.mergeRequest.getId());
					deleteExistingPullRequestComments(changes.getValues(), repositoryIdentifier, input.mergeRequest,
							filterPredicate);
				}
				case PLATFORM_SPECIFIC -> {
					// nothing is deleted for Code Insights annotations
				}
				// Guards against any mechanism constant without a case above.
				default -> throw new IllegalArgumentException("Unknown enum value " + annotationMechanism);
			}
		}

		LOGGER.traceExit();
	}

	@Override
	protected void addBadgesToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			String badgeAsMarkdown
	) throws ServiceCallException, StorageException {
		// get fresh data of pull request
		BitbucketServerPullRequest pullRequest = client.getPullRequest(repositoryIdentifier,
				input.mergeRequest.getId());
		// The callback receives the computed description and writes it with the version and
		// reviewers just loaded. Whether the badge goes at the top depends on the connector
		// option.
		try {
			MergeRequestAnnotationUtils.updateDescription(
					pullRequest.description(), badgeAsMarkdown,
					MARKER_START, MARKER_END,
					isBadgeSetToTopPosition(schedulingParams.connector()),
					newDescription -> client.putPullRequestDescription(repositoryIdentifier,
							input.mergeRequest.getId(), pullRequest.version(),
							newDescription, pullRequest.reviewers()));
		} catch (ServiceCallException e) {
			// Retry updating the PR description after removing reviewers
			BitbucketServerReviewer[] bitbucketServerReviewers = handle409Error(input, pullRequest, e);
			// Retries with the reviewers reduced by handle409Error, recomputing the description
			// from the same loaded text and version.
			if (bitbucketServerReviewers != null) {
				MergeRequestAnnotationUtils.updateDescription(
						pullRequest.description(), badgeAsMarkdown,
						MARKER_START, MARKER_END,
						isBadgeSetToTopPosition(schedulingParams.connector()),
						newDescription -> client.putPullRequestDescription(repositoryIdentifier,
								input.mergeRequest.getId(), pullRequest.version(),
								newDescription, bitbucketServerReviewers));
			}
		}
	}

	@Override
	protected EVotingState determineVotingStatesAndAddVotes(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException, StorageException {
		// The base class determines the votes first; the review is then added from the combined
		// state it returns.
		EVotingState state = super.determineVotingStatesAndAddVotes(schedulingParams, input);
		reviewPullRequest(schedulingParams, input, state);
		return state;
	}

	@Override
	protected EVotingState addFindingsVote(
			FindingsVotingInfo findingsVotingInfo, SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException {
		// Findings votes bypass the requirements check used for test gap and coverage votes and
		// always post a status.
		return postCommitStatus(schedulingParams, input, findingsVotingInfo,
				BitbucketUtils::createFindingsCommitStatus);
	}

	@Override
	protected EVotingState addTestGapsVote(TestGapVotingInfo testGapVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input
	) throws ServiceCallException {
		// Checked before anything else, so a disabled test gap vote posts no status even when it
		// would be positive.
		if (testGapVotingInfo.getVotingRequirementsCheckerResult() == TEST_GAP_VOTING_DISABLED) {
			return EVotingState.VOTING_DISABLED;
		}

		return checkRequirementsAndCreateCommitStatus(testGapVotingInfo, schedulingParams, input,
				BitbucketUtils::createTestGapCommitStatus);
	}

	@Override
	protected EVotingState addTestCoverageVote(LineCoverageVotingInfo coverageVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input
	) throws ServiceCallException {
		return checkRequirementsAndCreateCommitStatus(coverageVotingInfo,
				schedulingParams, input, BitbucketUtils::createTestCoverageCommitStatus);
	}

	private <T extends IVotingInfoWithRequirementsCheck> EVotingState checkRequirementsAndCreateCommitStatus(
			T votingInfo, SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, BiFunction<T, String, CommitStatus> commitStatusCreator
	) throws ServiceCallException {
		// A positive vote is posted without looking at the requirements result.
		if (votingInfo.isPositiveVote()) {
			return postCommitStatus(schedulingParams, input, votingInfo, commitStatusCreator);
		}

		ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult = votingInfo
				.getVotingRequirementsCheckerResult();
		// For negative votes: a negative coverage vote with BUILD_INCOMPLETE returns
		// VOTED_INCOMPLETE_BUILD and posts nothing, and one with unfulfilled requirements returns
		// VOTED, again without a status. Only when the requirements are fulfilled is a failing
		// status posted.
		if (votingRequirementsCheckerResult == BUILD_INCOMPLETE) {
			return EVotingState.VOTED_INCOMPLETE_BUILD;
		} else if (votingRequirementsCheckerResult == TEST_GAP_VOTING_DISABLED) {
			return EVotingState.VOTING_DISABLED;
		} else if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			return EVotingState.VOTED;
		}
		return postCommitStatus(schedulingParams, input, votingInfo, commitStatusCreator);
	}

	private <T extends IVotingInfo> EVotingState postCommitStatus(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, T votingInfo, BiFunction<T, String, CommitStatus> commitStatusCreator
	) throws ServiceCallException {
		// The status links to the merge request details page built from the link provider.
		String targetUrl = input.createMergeRequestDetailsLink(schedulingParams.linkProvider());
		CommitStatus status = commitStatusCreator.apply(votingInfo, targetUrl);
		// The first call here triggers the memoized server version lookup.
		if (isNewCommitStatusApiSupported.get()) {
			// The new endpoint is scoped to the repository parsed from the merge request's path;
			// the legacy call takes only the status and the commit.
			client.postNewCommitStatus(PlatformRepositoryIdentifier.fromRepositoryPath(input.mergeRequest
							.getRepositoryPath()),
					status, input.mergeRequest.sourceHead);
		} else {
			client.postNewLegacyCommitStatus(status, input.mergeRequest.sourceHead);
		}

		// The result reflects the vote, not whether the server accepted it; a failing post throws
		// before this line is reached.
		return votingInfo.isPositiveVote() ? EVotingState.VOTED_POSITIVE : EVotingState.VOTED_NEGATIVE;
	}

	private void reviewPullRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			EVotingState state
	) throws ServiceCallException {
		// Reviews are opt-in per connector.
		if (!CcpIntegrationFeatureEnablements.isVotingReviewEnabled(schedulingParams.connector())) {
			return;
		}
		// Only a definite positive or negative state leads to a review; for example,
		// VOTED_INCOMPLETE_BUILD leaves the review unchanged.
		if (state != EVotingState.VOTED_POSITIVE && state != EVotingState.VOTED_NEGATIVE) {
			return;
		}
		// The review is posted as the user the client authenticates as, identified by that user's
		// slug.
		Optional<String> reviewUserSlug = client.getMelnevoUserSlug();
		if (reviewUserSlug.isEmpty()) {
			LOGGER.error(INTERACTION,
					"Skipping the pull request review for merge request {} because the acting Bitbucket user could not "
							+ "be determined. When authenticating with an access token only (no username configured), "
							+ "Melnevo reads the user from the '{}' response header, which the server did not return. "
							+ "Configure a username for the connector's credentials, or disable the '{}' option.",
					input.mergeRequest.getId(), "X-AUSERNAME", "Enable pull request review");
			return;
		}
		// Defaults to needs-work, so VOTED_NEGATIVE maps to NEEDS_WORK and VOTED_POSITIVE is
		// switched to APPROVED below.
		BitbucketServerCodeStatus codeStatus = EBitbucketServerCodeStatus.NEEDS_WORK.getStatus();
		if (state == EVotingState.VOTED_POSITIVE) {
			codeStatus = EBitbucketServerCodeStatus.APPROVED.getStatus();
		}
		client.putPullRequestReview(getPlatformRepositoryIdentifier(schedulingParams.connector()),
				input.mergeRequest.getId(), reviewUserSlug.get(), codeStatus);
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism
	) throws ServiceCallException, StorageException {
		// Diffs are fetched once and shared by both mechanisms, while the changed files are
		// fetched only for inline comments.
		BitbucketServerPullRequestDiffs diffs = client.getPullRequestDiff(repositoryIdentifier,
				input.mergeRequest.getId());
		// The test gap requirements result is computed once and used when concluding the report in
		// either path.
		ETestingIntegrationRequirementsCheckerResult testGapCheckerResult = checkTestGapLineCommentsRequirements(
				schedulingParams, input);
		// With both mechanisms enabled, each path concludes the Code Insights report, so the
		// report is deleted and posted twice in one run; HashSet iteration order decides which
		// path comes first.
		for (MergeRequestAnnotationMechanism annotationMechanism : getMergeRequestAnnotationMechanisms(
				schedulingParams.connector())) {
			switch (annotationMechanism) {
				case INLINE_COMMENTS -> {
					BitBucketServerPullRequestChanges changes = client
							.getPullRequestChanges(repositoryIdentifier, input.mergeRequest.getId());
					postInlineComments(schedulingParams, input, reviewComments,
							repositoryIdentifier, changes, diffs, testGapCheckerResult);
				}
				case PLATFORM_SPECIFIC ->
						postCodeInsightAnnotations(schedulingParams, input, reviewComments, repositoryIdentifier,
								diffs, testGapCheckerResult);
				default -> throw new IllegalArgumentException("Unknown enum value " + annotationMechanism);
			}
		}
	}

	@Override
	protected void addBadgesAsMergeRequestComment(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException {
		// Old badge comments are removed before the new one is posted. A badge comment that has
		// replies stays in place and gets an outdated reply instead.
		deleteExistingPullRequestComments(input, comment -> isMelnevoBadgeComment(comment.getText()));
		String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider());
		postPullRequestComment(input.mergeRequest.getId(), badgeAsMarkdown);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException {
		deleteExistingPullRequestComments(input, comment -> isMelnevoTestGapSummaryComment(comment.getText()));
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams, long pullRequestId,
			String commentContent
	) throws ServiceCallException {
		postPullRequestComment(pullRequestId, commentContent);
	}

	private void deleteExistingPullRequestComments(MergeRequestAnnotationInput input,
			Predicate<BitbucketServerPullRequestComment> commentFilter
	) throws ServiceCallException {
		long pullRequestId = input.mergeRequest.getId();
		// Fetches the pull request's general comment list in one call, unlike the per-path fetch
		// used for diff comments.
		List<BitbucketServerPullRequestComment> pullRequestComments = client.getPullRequestComments(
				repositoryIdentifier, pullRequestId);
		List<BitbucketServerPullRequestComment> existingAggregatedMelnevoComments = CollectionUtils
				.filter(pullRequestComments, commentFilter);
		for (BitbucketServerPullRequestComment comment : existingAggregatedMelnevoComments) {
			deleteOrReplyToComment(comment, repositoryIdentifier, input.mergeRequest);
		}
	}

	private void postPullRequestComment(long pullRequestId, String commentContent) throws ServiceCallException {
		// Id and version are null because the server assigns both to a new comment.
		client.postGeneralPullRequestComment(repositoryIdentifier, pullRequestId,
				new BitbucketServerPullRequestComment(null, commentContent, null));
	}

	@VisibleForTesting
	protected void postInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments, PlatformRepositoryIdentifier repositoryIdentifier,
			BitBucketServerPullRequestChanges changes, BitbucketServerPullRequestDiffs diffs,
			ETestingIntegrationRequirementsCheckerResult testGapCheckerResult
	) throws ServiceCallException, StorageException {
		// Above the file limit, no comments are read, updated or deleted, but the in-progress
		// report is still concluded so it does not stay pending.
		if (exceedsMaximumChangesPerPrLimit(changes.getValues())) {
			LOGGER.warn(
					"Merge request {} has too many changed files. Skipping updating and posting of diff line comments.",
					input.mergeRequest.identifier);
			concludeInProgressReport(repositoryIdentifier, input, schedulingParams, testGapCheckerResult);
			return;
		}
		// Only deletable own comments are loaded, with one request per changed file.
		List<BitbucketServerPullRequestComment> existingComments = getExistingPullRequestDiffComments(
				input.mergeRequest.getId(), changes.getValues());
		Map<String, BitbucketServerPullRequestComment> findingIdsToComments = new HashMap<>();
		Map<String, BitbucketServerPullRequestComment> normalisedExistingTestGapComments = new HashMap<>();
		// Builds two lookup maps, one from finding id to comment and one from normalized test gap
		// text to comment.
		collectFindingsAndTestGapComments(existingComments, findingIdsToComments,
				normalisedExistingTestGapComments);

		// Each new comment removes its match from the maps when one is found, so after the loop
		// the maps hold only comments with no counterpart in this run.
		for (BitbucketServerInlinePullRequestComment newComment : createInlineComments(changes, reviewComments,
				diffs)) {
			updateOrCreatePullRequestComment(newComment, findingIdsToComments, normalisedExistingTestGapComments,
					input.mergeRequest.getId());
		}
		// The leftover entries are outdated and are deleted, or marked if they have replies. This
		// must follow the loop, or current comments would be removed as well.
		deleteOutdatedComments(input.mergeRequest, findingIdsToComments, normalisedExistingTestGapComments);
		// The report is concluded last, after the comments are in place.
		concludeInProgressReport(repositoryIdentifier, input, schedulingParams, testGapCheckerResult);
	}

	/**
	 * Retrieves all deletable Melnevo comments of a pull request, fetched individually for each changed file path.
	 */
	@VisibleForTesting
	protected List<BitbucketServerPullRequestComment> getExistingPullRequestDiffComments(long pullRequestId,
			List<BitbucketServerDiffPath> diffChangedPaths
	) throws ServiceCallException {
		// With N changed paths this makes N requests; in postInlineComments, N has already passed
		// the file-count limit check.
		List<BitbucketServerPullRequestComment> existingComments = new ArrayList<>();
		for (BitbucketServerDiffPath diffPath : diffChangedPaths) {
			List<BitbucketServerPullRequestComment> pullRequestComments =
					client.getPullRequestCommentsForPath(repositoryIdentifier, pullRequestId, diffPath.getPath());
			// Keeps only comments this integration may delete, so other users' comments never
			// enter the maps or the deletion.
			pullRequestComments =
					CollectionUtils.filter(pullRequestComments, comment -> isDeletableMelnevoComment(comment.getText()));
			existingComments.addAll(pullRequestComments);
		}
		return existingComments;
	}

	@VisibleForTesting
	protected static void collectFindingsAndTestGapComments(
			List<BitbucketServerPullRequestComment> existingComments,
			Map<String, BitbucketServerPullRequestComment> findingIdsToComments,
			Map<String, BitbucketServerPullRequestComment> normalisedExistingTestGapComments
	) {
		for (BitbucketServerPullRequestComment melnevoComment : existingComments) {
			// Comments can be either a finding or a test gap
			Optional<String> findingId = extractFindingIdFromComment(melnevoComment.getText());
			// A comment with a finding id is stored under that id and skips the test gap check, so
			// a finding comment never also appears in the test gap map.
			findingId.ifPresent(s -> findingIdsToComments.put(s, melnevoComment));
			if (findingId.isPresent()) {
				continue;
			}
			// A comment with neither a finding id nor a test gap form is ignored and therefore
			// never deleted by deleteOutdatedComments.
			Optional<String> normalisedTestGapComment = extractNormalizedTestGapComment(
					melnevoComment.getText());
			// If two comments share a key, put keeps the later one in the list, and only that one
			// is matched or deleted.
			normalisedTestGapComment
					.ifPresent(comment -> normalisedExistingTestGapComments.put(comment, melnevoComment));
		}
	}

	/**
	 * Deletes all given finding and test gap comments, or marks them as potentially outdated if they have replies.
	 */
	@VisibleForTesting
	protected void deleteOutdatedComments(MergeRequest mergeRequest,
			Map<String, BitbucketServerPullRequestComment> findingIdsToComments,
			Map<String, BitbucketServerPullRequestComment> normalisedExistingTestGapComments
	) throws ServiceCallException {
		// The map keys are not used here; both maps only serve as sources of comments to remove.
		for (Entry<String, BitbucketServerPullRequestComment> entry : findingIdsToComments.entrySet()) {
			deleteOrReplyToComment(entry.getValue(), repositoryIdentifier, mergeRequest);
		}
		for (Entry<String, BitbucketServerPullRequestComment> entry : normalisedExistingTestGapComments.entrySet()) {
			deleteOrReplyToComment(entry.getValue(), repositoryIdentifier, mergeRequest);
		}
	}

	private void updateOrCreatePullRequestComment(
			BitbucketServerInlinePullRequestComment newComment,
			Map<String, BitbucketServerPullRequestComment> existingCommentsByFindingId,
			Map<String, BitbucketServerPullRequestComment> normalisedExistingTestGapComments, long pullRequestId
	) throws ServiceCallException {
		// If comment is a finding update or create
		Optional<String> findingsId = extractFindingIdFromComment(newComment.text());
		// A finding comment is matched by id, and its text is then compared after normalization.
		if (!findingsId.isEmpty()) {
			// If there is a finding, check if the comment Text changed
			if (existingCommentsByFindingId.containsKey(findingsId.get())) {
				// Removed from the map whether or not the text changed, so deleteOutdatedComments
				// keeps the existing comment.
				BitbucketServerPullRequestComment existingComment = existingCommentsByFindingId
						.remove(findingsId.get());
				// Identical normalized text means the comment is current, so nothing is sent.
				if (normalizeCommentText(newComment.text()).equals(
						normalizeCommentText(existingComment.getText()))) {
					return;
				}
				// create new comment text
				BitbucketServerPullRequestComment updatedComment = new BitbucketServerPullRequestComment(
						existingComment.getId(),
						newComment.text(),
						existingComment.getVersion());
				// Edits the comment in place using the existing id and the version read with it,
				// so the comment and its replies stay where they are.
				client.updateInlinePullRequestComment(repositoryIdentifier, pullRequestId, existingComment.getId(),
						updatedComment);
				return;
			}
		}

		// A finding id with no existing comment falls through to here; the test gap check then
		// finds nothing and the comment is posted as new.
		Optional<String> normalizedTestGapComment = extractNormalizedTestGapComment(newComment.text());
		// Test gap comments are keyed by their normalized text, so a match means identical content
		// and no update is needed. The remove keeps the match from being deleted.
		if (normalizedTestGapComment.isPresent()
				&& normalisedExistingTestGapComments.remove(normalizedTestGapComment.get()) != null) {
			return;
		}

		// If the comment is new just post the comment
		try {
			// Failures are logged per comment, so one rejected comment does not stop the rest.
			client.postInlinePullRequestComment(repositoryIdentifier, pullRequestId, newComment);
		} catch (ServiceCallException e) {
			logServiceCallFailures(e);
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Posting pull request comment failed: {}", e.getMessage(), e);
		}
	}

	@VisibleForTesting
	public void postCodeInsightAnnotations(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments,
			PlatformRepositoryIdentifier repositoryIdentifier, BitbucketServerPullRequestDiffs diffs,
			ETestingIntegrationRequirementsCheckerResult testGapCheckerResult
	) throws ServiceCallException, StorageException {
		// Annotations get a Melnevo prefix if a foreign report exists for the commit.
		boolean shouldAddMelnevoPrefix = client.hasForeignReport(repositoryIdentifier, input.mergeRequest.sourceHead);
		// Annotations are built from the review comments and diffs, with the prefix added only
		// when another tool's report exists on the commit.
		List<BitbucketServerCodeInsightAnnotation> commentsToBeAdded = createCodeInsightAnnotationsFromFindings(
				reviewComments, diffs, shouldAddMelnevoPrefix);
		// The concluded report is posted before the annotations, so the old report's deletion
		// inside concludeInProgressReport happens first and the annotations are added afterwards.
		concludeInProgressReport(repositoryIdentifier, input, schedulingParams, testGapCheckerResult);
		for (BitbucketServerCodeInsightAnnotation codeInsightAnnotation : commentsToBeAdded) {
			try {
				// As with inline comments, each failure is logged and the loop moves on to the
				// next annotation.
				client.postCodeInsightAnnotation(repositoryIdentifier, input.mergeRequest.getId(),
						codeInsightAnnotation, input.mergeRequest);
			} catch (ServiceCallException e) {
				logServiceCallFailures(e);
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("Posting code insight annotation failed: {}", e.getMessage(), e);
			}
		}
	}

	private void concludeInProgressReport(PlatformRepositoryIdentifier repositoryIdentifier,
			MergeRequestAnnotationInput input, SchedulingParameters schedulingParams,
			ETestingIntegrationRequirementsCheckerResult testGapCheckerResult
	) throws ServiceCallException, StorageException {
		// All report operations target the source head commit.
		String sourceHead = input.mergeRequest.sourceHead;
		// The old Melnevo report is deleted first, so the concluded report replaces it instead
		// of being merged with a stale one.
		if (client.hasMelnevoReport(repositoryIdentifier, sourceHead)) {
			client.deleteMelnevoReport(repositoryIdentifier, sourceHead);
		}
		// Findings vote data is taken straight from the input, including whether yellow findings
		// are ignored.
		FindingsVotingInfo findingsVotingInfo = new FindingsVotingInfo(
				input.getAddedRedFindings(),
				input.getAddedYellowFindings(),
				input.ignoreYellowFindingsForVotes);

		// Test gap and coverage voting info are recomputed here; the coverage part reads project
		// storage, which can throw StorageException.
		TestGapVotingInfo testGapVotingInfo = computeTestGapVotingInfo(testGapCheckerResult,
				schedulingParams, input);
		LineCoverageVotingInfo lineCoverageVotingInfo = computeLineCoverageVotingInfo(openProjectStorageSystem(),
				getExternalUploadsVotingCondition(), schedulingParams, input);
		BitbucketServerCodeInsightReport report = new BitbucketServerCodeInsightReportCreator(
				input.mergeRequest, schedulingParams.linkProvider())
				.createConcludedReport(schedulingParams.connector(), findingsVotingInfo,
						testGapVotingInfo, lineCoverageVotingInfo);
		// Posts the concluded report in place of the one deleted above.
		client.postCodeInsightReport(sourceHead, input.mergeRequest.identifier, report);
	}

	private void logServiceCallFailures(ServiceCallException e) {
		// Bitbucket rejects comments on a pull request that became outdated. This is only logged as a warning.
		if (e.getStatusCode() == Status.CONFLICT.getStatusCode()
				&& e.getResponseBody().contains(OUTDATED_PULL_REQUEST_MESSAGE)) {
			// The skipped commit is the scheduling commit of the current job descriptor.
			LOGGER.warn(
					"Pull request became outdated while commenting. This can happen if new commits are pushed while "
							+ "voting on an older commit. Melnevo will comment on the new latest commit instead and "
							+ "skip commit {}",
					jobDescriptor.getSchedulingCommit(), e);
			return;
		}
		// Anything else, including a 409 without the outdated message, is logged as an error.
		// Neither case rethrows, so callers continue with the next item.
		LOGGER.error("Posting pull request comment failed: {}", e.getMessage(), e);
	}

	@VisibleForTesting
	public void deleteExistingPullRequestComments(List<BitbucketServerDiffPath> diffChangedPaths,
			PlatformRepositoryIdentifier repositoryIdentifier, MergeRequest mergeRequest,
			Predicate<BitbucketServerPullRequestComment> filterPredicate
	) throws ServiceCallException {

		// Unlike postInlineComments, exceeding the limit here only skips the deletion and
		// concludes no report.
		if (exceedsMaximumChangesPerPrLimit(diffChangedPaths)) {
			LOGGER.warn(
					"Merge request {} has too many changed files. Skipping deletion of existing pull request diff "
							+ "comments.",
					mergeRequest.identifier);
			return;
		}
		for (BitbucketServerDiffPath diffPath : diffChangedPaths) {
			// One request per changed path; only comments matching the given predicate are
			// handled.
			List<BitbucketServerPullRequestComment> pullRequestComments =
					client.getPullRequestCommentsForPath(repositoryIdentifier, mergeRequest.getId(),
							diffPath.getPath());
			pullRequestComments = CollectionUtils.filter(pullRequestComments, filterPredicate);
			for (BitbucketServerPullRequestComment comment : pullRequestComments) {
				deleteOrReplyToComment(comment, repositoryIdentifier, mergeRequest);
			}
		}
	}

	@VisibleForTesting
	public static boolean exceedsMaximumChangesPerPrLimit(List<BitbucketServerDiffPath> diffChangedPaths) {
		// The limit comes from a system property with a default of 1000. With the default, 1000
		// changed files are still handled and 1001 are not. A non-numeric property value makes
		// class initialization fail with NumberFormatException.
		return diffChangedPaths.size() > MAX_BITBUCKET_FILES_CHANGED_PER_PR;
	}

	private void deleteOrReplyToComment(BitbucketServerPullRequestComment comment,
			PlatformRepositoryIdentifier repositoryIdentifier, MergeRequest mergeRequest
	) throws ServiceCallException {
		// A comment with replies is not deleted; it gets an outdated reply instead, which keeps
		// the discussion visible.
		if (comment.getReplies().isEmpty()) {
			deleteComment(comment, repositoryIdentifier, mergeRequest);
		} else {
			declareCommentPotentiallyOutdated(comment, repositoryIdentifier, mergeRequest);
		}
	}

	private void declareCommentPotentiallyOutdated(BitbucketServerPullRequestComment comment,
			PlatformRepositoryIdentifier repositoryIdentifier, MergeRequest mergeRequest
	) throws ServiceCallException {
		// Check if already declared outdated by Melnevo
		for (BitbucketServerPullRequestComment reply : comment.getReplies()) {
			// A reply containing the marker text means the comment was already marked, so repeated
			// runs add at most one marker reply.
			if (reply.getText().contains(COMMENT_OUTDATED_TEXT)) {
				return;
			}
		}

		// reply to the comment to mark it as potentially outdated
		BitbucketServerPullRequestComment newReply = new BitbucketServerPullRequestComment(null,
				COMMENT_OUTDATED_TEXT, null, comment.getId());
		// Posted as a general comment with the original comment's id as parent, which makes it a
		// reply.
		client.postGeneralPullRequestComment(repositoryIdentifier, mergeRequest.getId(), newReply);
	}

	private void deleteComment(BitbucketServerPullRequestComment comment,
			PlatformRepositoryIdentifier repositoryIdentifier, MergeRequest mergeRequest
	) throws ServiceCallException {
		// Enforces the split made in deleteOrReplyToComment; a comment with replies throws
		// IllegalArgumentException before any request is made.
		Preconditions.checkArgument(comment.getReplies().isEmpty(), "Comment must not have replies.");
		// The version read together with the comment is sent with the delete request.
		client.deletePullRequestComment(repositoryIdentifier, mergeRequest.getId(), comment.getId(),
				comment.getVersion());
	}

	/** Returns the Bitbucket Server specific repository identifier. */
	private static BitbucketServerRepositoryIdentifier getPlatformRepositoryIdentifier(
			ConnectorConfiguration connector
	) {
		// Parsed from the connector's repository path on every call instead of read from the
		// field.
		return BitbucketServerRepositoryIdentifier.fromRepositoryPath(getRepositoryPath(connector));
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET_SERVER;
	}

	/**
	 * Schedules a rerun of the merge request update trigger after updating the pull request with outdated information
	 * failed, and rethrows the given exception.
	 *
	 * @throws ServiceCallException the given exception, or if the trigger could not be rescheduled
	 */
	private void rescheduleTriggerIfNecessary(ServiceCallException serviceCallException,
			MergeRequestAnnotationInput input
	) throws ServiceCallException {
		try {
			JobParameter parameter = new JobParameter(input.mergeRequest.identifier, false, null);
			// Builds a privileged job for the update trigger in the same project, carrying the
			// original scheduling reason in its text.
			JobDescriptor job = JobDescriptor.forProject(jobDescriptor.getInternalProjectId())
					.withPrivilegedTrigger(BitbucketServerMergeRequestUpdateTrigger.class)
					.withSchedulingReason(
							"Reschedule trigger created with reason '" + jobDescriptor.getSchedulingReason()
									+ "' because we tried to update a pull request with outdated information.")
					.withParameter(parameter)
					.build();
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);
			// Thrown after the job has been scheduled, so callers see the failure even though a
			// rerun is queued.
			throw serviceCallException;
		} catch (StorageException exception) {
			// A storage failure while scheduling replaces the original exception with a new one
			// that has the storage exception as its cause.
			throw new ServiceCallException("Could not reschedule trigger after pull request description update failed",
					exception);
		}
	}

	private boolean bitbucketVersionSupportsNewCommitStatusApi() {
		String bitbucketVersion;
		try {
			// Runs once through the memoized supplier; a failed request means the legacy API is
			// used for the rest of this instance's life.
			bitbucketVersion = client.getServerVersion();
		} catch (ServiceCallException e) {
			logVersionCheckError("fetching the Bitbucket version failed", e);
			return false;
		}
		try {
			// For example, 7.3 yields false and 7.4 or 8.0 yields true; a string that cannot be
			// parsed also yields false.
			Version version = Version.parseVersion(bitbucketVersion);
			return version.isGreaterOrEqual(MIN_VERSION_FOR_NEW_COMMIT_STATUS_API);
		} catch (FormatException e) {
			logVersionCheckError("parsing the Bitbucket version '" + bitbucketVersion + "' failed", e);
			return false;
		}
	}

	private static void logVersionCheckError(String message, Exception cause) {
		LOGGER.atError().withThrowable(cause)
				.log("Cannot check if new build status API is supported because {}. Will use the legacy API.", message);
	}

	@Override
	protected boolean appendSizeValuesToMarkdownImage() {
		boolean shouldResize = false;
		// Image size values are appended only when isOutdatedServerVersion does not report the
		// server as older than 7.5.
		Version minimumVersion = new Version(7, 5);
		try {
			// Unlike the commit status check, this result is not cached, so every call asks the
			// server for its version.
			shouldResize = !BitbucketServerRepositoryConnectorDescriptor
					.isOutdatedServerVersion(minimumVersion, client.getServerVersion());
		} catch (ServiceCallException e) {
			// On failure the default false is returned, so images are not resized.
			LOGGER.error(
					"Failed to retrieve server version for Bitbucket. Markdown images will not be resized in pull "
							+ "requests.",
					e
			);
		}
		return shouldResize;
	}

	@Override
	protected boolean omitTitleInMarkdownImage() {
		return true;
	}

}
