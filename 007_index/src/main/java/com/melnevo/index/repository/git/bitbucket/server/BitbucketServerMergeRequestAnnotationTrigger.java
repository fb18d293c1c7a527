/*
 * Publishes analysis results to Bitbucket Server pull requests. It posts commit statuses for
 * findings, test gaps and coverage, and can add an approve or needs-work review. It also writes
 * badges into the description or as a comment, posts inline comments or Code Insights annotations,
 * and leaves a concluded Code Insights report. createMergeRequestProvider fills the client,
 * credentials and repository identifier fields that the other methods read, so it has to run
 * first; the test constructor sets only client and identifier. Description updates send back the
 * fetched version and reviewers, and a 409 is answered either by pruning reviewers the server
 * rejects as non-users and retrying once, or by scheduling an update trigger and rethrowing.
 * Comment cleanup deletes matching comments together with their replies, or replies "potentially
 * outdated" when such deletion is disabled, and restarts its pass when the server says replies
 * must be deleted first.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.google.common.base.Suppliers;
import com.hazelcast.internal.json.Json;
import com.hazelcast.internal.json.JsonObject;
import com.hazelcast.internal.json.JsonValue;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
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
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.TestGapVotingInfo;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.VisibleForTesting;

public class BitbucketServerMergeRequestAnnotationTrigger
		extends MergeRequestAnnotationTriggerBase<BitbucketServerPullRequest, CommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Marks the start of the Melnevo section in the pull request description. */
	public static final String MARKER_START = "[//]: # (Melnevo start)";
	/** Marks the end of the Melnevo section in the pull request description. */
	public static final String MARKER_END = "[//]: # (Melnevo end)";

	/**
	 * Matched as a substring of a 409 response body in logServiceCallFailures to separate a pull
	 * request that moved on from other posting failures.
	 */
	private static final String OUTDATED_PULL_REQUEST_MESSAGE =
			"You are attempting to add a comment on an out-of-date pull request";
	/**
	 * Substring of a 409 response body meaning a comment still has replies; both
	 * deleteExistingPullRequestComments variants restart their whole pass when they see it.
	 */
	private static final String DELETE_COMMENTS_FIRST_MESSAGE =
			"This comment has replies which must be deleted first";
	/**
	 * Posted as a reply to comments that cannot be deleted, and also searched for among existing
	 * replies, so each comment receives it only once.
	 */
	private static final String COMMENT_OUTDATED_TEXT =
			"This comment is potentially outdated! It could not be deleted because someone replied to it.";

	/**
	 * Upper bound on changed files, read once from a system property when the class loads, with a
	 * default of 1000. A non-numeric property value makes Long.parseLong throw during class
	 * initialization.
	 */
	private static final long MAX_BITBUCKET_FILES_CHANGED_PER_PR =
			Long.parseLong(System.getProperty("com.melnevo.max-bitbucket-changes-per-pull-request", "1000"));

	/**
	 * Servers at or above this version get postNewCommitStatus; older ones get the legacy commit
	 * status call.
	 */
	private static final Version MIN_VERSION_FOR_NEW_COMMIT_STATUS_API = new Version(7, 4);

	/**
	 * Set by createMergeRequestProvider or the test constructor; null until one of them runs.
	 */
	private BitbucketServerClient client;
	/**
	 * Set only in createMergeRequestProvider. reviewPullRequest reads its username, so a trigger
	 * built with the test constructor has no credentials for a review.
	 */
	private ExternalCredentials credentials;
	/**
	 * Derived from the connector's repository name and used by most client calls; a few methods
	 * derive an equal local identifier from the connector instead.
	 */
	private BitbucketServerRepositoryIdentifier repositoryIdentifier;

	/**
	 * Guava memoize runs the version check on the first get and caches the result for the life of
	 * this trigger, including a false caused by a failed request, so the server is asked at most
	 * once. The first get needs client to be set.
	 */
	private final Supplier<Boolean> isNewCommitStatusApiSupported = Suppliers.memoize(this::bitbucketVersionSupportsNewCommitStatusApi);

	/** Constructor. */
	public BitbucketServerMergeRequestAnnotationTrigger() {
		super();
	}

	/**
	 * Lets tests inject a client and identifier without going through createMergeRequestProvider;
	 * credentials stay null on this path.
	 */
	@VisibleForTesting
	protected BitbucketServerMergeRequestAnnotationTrigger(BitbucketServerClient client,
														   BitbucketServerRepositoryIdentifier repositoryIdentifier) {
		super();
		this.client = client;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/**
	 * A BitbucketServer PullRequest can be declined if a reviewer was included, who is not a user.
	 * We want to be able to fix that issue by removing this reviewer.
	 */
	@VisibleForTesting
	static @Nullable BitbucketServerReviewer[] handleInvalidReviewersException(String responseBody,
																			   BitbucketServerPullRequest pullRequest) throws ServiceCallException {
		// Only the first entry of the errors array decides the outcome; later entries are not
		// inspected.
		JsonValue response = Json.parse(responseBody);
		JsonObject firstError = response.asObject().get("errors").asArray().get(0).asObject();

		// Any other exception name returns null, which makes handle409Error fall back to
		// rescheduling.
		if (!firstError.get("exceptionName").asString()
				.equals("com.atlassian.bitbucket.pull.InvalidPullRequestReviewersException")) {
			return null;
		}

		// Copies the reviewers into a mutable list so rejected ones can be removed without
		// touching the pull request object.
		List<BitbucketServerReviewer> reviewers = new ArrayList<>(List.of((pullRequest.reviewers())));

		// Every reviewer error must end with "is not a user."; a single error of another kind
		// aborts the whole fix with a ServiceCallException, even after earlier ones were handled.
		for (JsonValue reviewerError : firstError.get("reviewerErrors").asArray()) {
			if (!reviewerError.asObject().get("message").asString()
					.endsWith("is not a user.")) {
				// different kinds of reviewer-errors that are not handled yet
				throw new ServiceCallException("Could not fix reviewer error for BitbucketServer merge request.");
			}

			// The error's context holds the user name, and every reviewer with that name is
			// dropped. Example: reviewers A, B and C with one error whose context is B give back A
			// and C.
			String user = reviewerError.asObject().get("context").asString();
			reviewers.removeIf(reviewer -> reviewer.user().name().equals(user));
			LOGGER.debug("Removing invalid reviewer {} from pull request.", user);
		}

		// The array can be empty when every reviewer was rejected; null comes only from a
		// different exception name.
		return reviewers.toArray(new BitbucketServerReviewer[0]);
	}

	@Override
	protected MergeRequestProvider<BitbucketServerPullRequest, CommitStatus> createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		// Credentials, client and identifier are stored in fields here, which is why this call
		// must come before any other method that uses them.
		credentials = MergeRequestUpdateTriggerBase
				.extractCredentials(schedulingParameters.connector(), indexLayer.openGlobalStorageSystem());

		// The client authenticates with the stored username and password against the configured
		// URI and logs through this class's logger.
		client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, LOGGER);
		repositoryIdentifier = BitbucketServerRepositoryIdentifier
				.fromRepositoryName(getRepositoryName(schedulingParameters.connector()));

		// The provider shares this client and identifier and applies the connector's build include
		// and exclude patterns.
		return new BitbucketServerMergeRequestProvider(repositoryIdentifier, client,
				VotingConnectorUtils.getBuildIncludeExcludePatterns(schedulingParameters.connector()));
	}

	@Override
	protected void handleVotingException(CommitVotingTriggerBase.SchedulingParameters schedulingParameters,
										 MergeRequest mergeRequest, VotingException votingException) {
		// With the in-progress notification toggle off, the method returns at once and no report
		// is touched.
		if (!EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
			return;
		}

		// This local identifier hides the field and is re-derived from the connector.
		PlatformRepositoryIdentifier repositoryIdentifier = getPlatformRepositoryIdentifier(schedulingParameters.connector());

		// Conclude build status, so Bitbucket shows that nothing is happening anymore
		try {
			BitbucketServerCodeInsightReport existingReport = client.getMelnevoReport(repositoryIdentifier, mergeRequest.sourceHead);
			// Cleanup applies only when the head commit's report details equal the in-progress
			// text exactly; a missing report or one with other details, such as a concluded one,
			// is left alone.
			if (existingReport == null
					|| !BitbucketServerUtils.getAnalysisInProgressText(mergeRequest.sourceHead).equals(existingReport.details())) {
				// There was no pending report yet, so there is nothing to do.
				LOGGER.debug(LoggingUtils.INTERACTION, "No clean up required: No existing pending report found.", votingException);
				return;
			}

			// A skip for ALREADY_VOTED keeps the existing report. Any other skip replaces the
			// pending report with a skipped report whose reason is the exception message.
			if (votingException instanceof VotingException.Skipped skipped) {
				//only update the status report if we haven't voted already for this commit
				if(skipped.getReason()==VotingException.Skipped.Reason.ALREADY_VOTED) {
					return;
				}
				//remove the in progress report for the pull request head commit, otherwise that report remains pending
				client.deleteMelnevoReport(repositoryIdentifier, mergeRequest.sourceHead);

				//report that the commit was skipped
				client.postAnalysisSkippedReport(repositoryIdentifier, mergeRequest.sourceHead, schedulingParameters.linkProvider(), mergeRequest.identifier, skipped.getMessage());
			} else {
				// Any other voting failure posts an error report carrying the exception message;
				// on this path the pending report is not deleted first.
				client.postAnalysisErrorReport(repositoryIdentifier, mergeRequest.sourceHead, schedulingParameters.linkProvider(), mergeRequest.identifier, votingException.getMessage());
			}
		} catch (ServiceCallException e) {
			// A failed Bitbucket call here is logged and not rethrown, so handling a voting error
			// never fails because of report cleanup.
			LOGGER.atError().withThrowable(e).log("Failed set conclusion for Code Insights report in merge request {}.", mergeRequest.identifier);
		}
	}

	@VisibleForTesting
	protected ExternalCredentials getCredentials() {
		return credentials;
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(SchedulingParameters schedulingParams,
														   MergeRequestAnnotationInput input, String commentLimitWarningExceededMessage,
														   String commentLimitWarningFormat) throws ServiceCallException {
		PlatformRepositoryIdentifier repositoryIdentifier = getPlatformRepositoryIdentifier(schedulingParams.connector());

		// The current pull request is fetched so that its version and reviewers are sent back
		// unchanged and only the description differs.
		BitbucketServerPullRequest pullRequest = client.getPullRequest(repositoryIdentifier, input.mergeRequest.getId());

		// Places the limit warning inside the Melnevo section bounded by MARKER_START and
		// MARKER_END.
		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage, pullRequest.description(), MARKER_START, MARKER_END,
				commentLimitWarningFormat);

		try {
			client.putPullRequestDescription(repositoryIdentifier, input.mergeRequest.getId(),
					pullRequest.version(), newDescription, pullRequest.reviewers());
		} catch (ServiceCallException e) {
			// handle409Error rethrows non-409 errors. For an outdated version it schedules an
			// update trigger and throws, so only a reviewer problem reaches the retry below.
			BitbucketServerReviewer[] newReviewers = handle409Error(input, pullRequest, e);

			if (newReviewers != null) {
				// The retry reuses the same version number with the pruned reviewers; a second
				// failure propagates to the caller.
				client.putPullRequestDescription(repositoryIdentifier, input.mergeRequest.getId(),
						pullRequest.version(), newDescription, newReviewers);
			}
		}
	}

	/**
	 * Handles two variants of 409 error responses when updating a pull request.
	 *
	 * <p>One variant occurs with an outdated pull request version. It is handled by rescheduling the trigger.
	 *
	 * <p>The other variant occurs whenever an invalid reviewer Exception is thrown.
	 *
	 * @return Either <code>null</code>, if the version of the pull request was outdated and we cannot handle this
	 * error, or the new reviewers.
	 */
	private @Nullable BitbucketServerReviewer[] handle409Error(MergeRequestAnnotationInput input,
															   BitbucketServerPullRequest pullRequest,
															   ServiceCallException e) throws ServiceCallException {
		// Only 409 conflicts are handled here; every other status goes straight back to the
		// caller.
		if (e.getStatusCode() != 409) {
			throw e;
		}

		// Reviewer pruning is tried first; a body that is not an invalid-reviewers error is
		// treated as an outdated pull request.
		BitbucketServerReviewer[] newReviewers = handleInvalidReviewersException(e.getResponseBody(),
				pullRequest);
		if (newReviewers != null) {
			LOGGER.warn("Attempted to fix pull request by removing reviewers. Trying again.");
			return newReviewers;
		}

		// Schedules an update trigger; that call then throws the original or a wrapping exception,
		// so callers see the conflict as an exception.
		rescheduleTriggerIfNecessary(e, input);
		return null;
	}

	@Override
	protected Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// The result may be empty, hold one mechanism, or hold both. When the connector leaves an
		// option unset, inline comments default to off and Code Insights to on. HashSet iteration
		// gives no order, so callers cannot rely on which mechanism is handled first.
		Set<MergeRequestAnnotationMechanism> result = new HashSet<>();
		if (CcpIntegrationFeatureEnablements.isOptionEnabled(
				"Add Detailed Line Comments For Findings as Pull Request Comments",
				false, connector)) {
			result.add(MergeRequestAnnotationMechanism.INLINE_COMMENTS);
		}
		if (CcpIntegrationFeatureEnablements.isOptionEnabled(
				"Add Detailed Line Comments For Findings as Code Insights Report",
				true, connector)) {
			result.add(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
		}

		return result;
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
																		 MergeRequestAnnotationInput input) throws ServiceCallException {
		// Only comments recognized as Melnevo findings comments are removed.
		deleteInlineCommentsAfterCommentLimitExceeded(schedulingParams, input,
				comment -> CcpCommentUtils.isMelnevoFindingsComment(comment.getText()));
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
																		MergeRequestAnnotationInput input) throws ServiceCallException {
		// Only comments recognized as Markdown test-gap comments are removed.
		deleteInlineCommentsAfterCommentLimitExceeded(schedulingParams, input,
				comment -> CcpCommentUtils.isMarkdownMelnevoTestGapComment(comment.getText()));
	}

	@VisibleForTesting
	public void deleteInlineCommentsAfterCommentLimitExceeded(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
															  MergeRequestAnnotationInput input, Predicate<BitbucketServerPullRequestComment> filterPredicate) throws ServiceCallException {
		LOGGER.traceEntry();

		// The mechanisms are re-read from the connector, so cleanup covers only the comment types
		// currently enabled.
		for (MergeRequestAnnotationMechanism annotationMechanism : getMergeRequestAnnotationMechanisms(
				schedulingParams.connector())) {
			switch (annotationMechanism) {
				// Code Insights needs no cleanup here.
				case PLATFORM_SPECIFIC -> {
					// Code Insight annotations are not deleted here, as there is no comment that needs to be removed
				}
				case INLINE_COMMENTS -> {
					// Changed paths are fetched on each call because the deletion walks comments
					// file by file.
					BitBucketServerPullRequestChanges changes =
							client.getPullRequestChanges(repositoryIdentifier, input.mergeRequest.getId());
					deleteExistingPullRequestComments(changes.getValues(), repositoryIdentifier,
							input.mergeRequest, filterPredicate);
				}
				// Any enum constant without a case here fails with IllegalArgumentException.
				default -> throw new IllegalArgumentException("Unknown enum value " + annotationMechanism);
			}
		}

		LOGGER.traceExit();
	}

	@Override
	protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
										   MergeRequestAnnotationInput input, String badgeAsMarkdown)
			throws ServiceCallException, StorageException {
		// Uses the identifier field, whereas addLineCommentLimitWarningToDescription derives one
		// from the connector.
		BitbucketServerPullRequest pullRequest = client.getPullRequest(repositoryIdentifier, input.mergeRequest.getId());

		try {
			// updateDescription builds the new text inside the markers, at the top or bottom as
			// the connector sets, and passes it to the callback, which writes it with the fetched
			// version and reviewers.
			MergeRequestAnnotationUtils.updateDescription(pullRequest.description(), badgeAsMarkdown,
					MARKER_START, MARKER_END,
					isBadgeSetToTopPosition(schedulingParams.connector()), newDescription -> client.putPullRequestDescription(repositoryIdentifier,
							input.mergeRequest.getId(), pullRequest.version(), newDescription,
							pullRequest.reviewers()));
		} catch (ServiceCallException e) {
			// Same conflict handling as for the limit warning: a reviewer problem leads to one
			// retry, and anything else is rethrown.
			BitbucketServerReviewer[] bitbucketServerReviewers = handle409Error(input, pullRequest, e);

			if (bitbucketServerReviewers != null) {
				// The retry starts again from the originally fetched description and version.
				MergeRequestAnnotationUtils.updateDescription(pullRequest.description(), badgeAsMarkdown,
						MARKER_START, MARKER_END,
						isBadgeSetToTopPosition(schedulingParams.connector()), newDescription -> client.putPullRequestDescription(repositoryIdentifier,
								input.mergeRequest.getId(),
								pullRequest.version(), newDescription, bitbucketServerReviewers));
			}
		}
	}

	@Override
	protected VotingRecord.EVotingState determineVotingStatesAndAddVotes(SchedulingParameters schedulingParams,
																		 MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		// The base class computes and posts the votes first; the review follows because it depends
		// on the final state.
		VotingRecord.EVotingState state = super.determineVotingStatesAndAddVotes(schedulingParams, input);
		reviewPullRequest(schedulingParams, input, state);
		return state;
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(SchedulingParameters schedulingParams,
														MergeRequestAnnotationInput input) throws ServiceCallException {
		// The findings status is built from the count of added findings used for voting and links
		// to the merge request details page.
		return postCommitStatus(schedulingParams, input, targetUrl -> BitbucketUtils.createFindingsCommitStatus(
				input.getAddedFindingsForVoting().size(), targetUrl));
	}

	@Override
	protected VotingRecord.EVotingState addTestGapsVote(TestGapVotingInfo testGapVotingInfo,
														SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult
				votingRequirementsCheckerResult = testGapVotingInfo.votingRequirementsCheckerResult();
		// Disabled test-gap voting returns before any status is posted.
		if (votingRequirementsCheckerResult == TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED) {
			return VotingRecord.EVotingState.VOTING_DISABLED;
		}

		// Other results go through the shared requirement checks before a test-gap status is
		// built.
		return checkRequirementsAndCreateCommitStatus(votingRequirementsCheckerResult, schedulingParams, input,
				targetUrl -> BitbucketUtils.createTestGapCommitStatus(testGapVotingInfo, targetUrl));
	}

	@Override
	protected VotingRecord.EVotingState addTestCoverageVote(LineCoverageVotingInfo coverageVotingInfo,
															SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult
				votingRequirementsCheckerResult = coverageVotingInfo.votingRequirementsCheckerResult();
		// Disabled coverage voting likewise returns without posting.
		if (votingRequirementsCheckerResult == TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_VOTING_DISABLED) {
			return VotingRecord.EVotingState.VOTING_DISABLED;
		}

		return checkRequirementsAndCreateCommitStatus(votingRequirementsCheckerResult, schedulingParams, input,
				targetUrl -> BitbucketUtils.createTestCoverageCommitStatus(coverageVotingInfo, targetUrl));
	}

	private VotingRecord.EVotingState checkRequirementsAndCreateCommitStatus(
			TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			Function<String, CommitStatus> commitStatusCreator) throws ServiceCallException {
		// An incomplete build yields VOTED_INCOMPLETE_BUILD without posting, and reviewPullRequest
		// does not review on that state.
		if (votingRequirementsCheckerResult == TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE) {
			return VotingRecord.EVotingState.VOTED_INCOMPLETE_BUILD;
		}

		// Example: with requirements unmet the result is plain VOTED, no status is posted, and no
		// review follows.
		if (!votingRequirementsCheckerResult.isRequirementsFulfilled()) {
			// Requirements are not fulfilled, so no commit status is posted
			return VotingRecord.EVotingState.VOTED;
		}

		// Only a fulfilled result reaches the Bitbucket call.
		return postCommitStatus(schedulingParams, input, commitStatusCreator);
	}

	private VotingRecord.EVotingState postCommitStatus(SchedulingParameters schedulingParams,
													   MergeRequestAnnotationInput input, Function<String, CommitStatus> commitStatusCreator)
			throws ServiceCallException {
		// The link is built first so the status creator can embed it as the target URL.
		String targetUrl = input.createMergeRequestDetailsLink(schedulingParams.linkProvider());

		CommitStatus status = commitStatusCreator.apply(targetUrl);
		// The version check runs once per trigger through the memoized supplier.
		if (isNewCommitStatusApiSupported.get()) {
			// The new API takes the repository parsed from the merge request's repository path;
			// the legacy call takes only the status and commit.
			client.postNewCommitStatus(PlatformRepositoryIdentifier.fromRepositoryName(input.mergeRequest.getRepositoryPath()), status, input.mergeRequest.sourceHead);
		} else {
			client.postNewLegacyCommitStatus(status, input.mergeRequest.sourceHead);
		}
		// Only the exact state string "FAILED" counts as negative; any other state, such as
		// "SUCCESSFUL", yields VOTED_POSITIVE.
		if (status.getState().equals("FAILED")) {
			return VotingRecord.EVotingState.VOTED_NEGATIVE;
		}
		return VotingRecord.EVotingState.VOTED_POSITIVE;
	}

	/**
	 * Approves the Bitbucket pull request or marks it as needing work, depending on the voting state.
	 */
	private void reviewPullRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
								   VotingRecord.EVotingState state) throws ServiceCallException {
		// With the review option off, no review is sent even for a clear vote.
		if (!CcpIntegrationFeatureEnablements.isVotingReviewEnabled(schedulingParams.connector())) {
			// We only do a review when this option is set.
			return;
		}

		// VOTED, VOTED_INCOMPLETE_BUILD and VOTING_DISABLED skip the review.
		if (!(state == VotingRecord.EVotingState.VOTED_POSITIVE || state == VotingRecord.EVotingState.VOTED_NEGATIVE)) {
			// we only perform a review, if we actually made a vote
			return;
		}

		// NEEDS_WORK is the default and becomes APPROVED only for a positive vote.
		BitbucketServerCodeStatus codeStatus = EBitbucketServerCodeStatus.NEEDS_WORK.getStatus();
		if (state == VotingRecord.EVotingState.VOTED_POSITIVE) {
			codeStatus = EBitbucketServerCodeStatus.APPROVED.getStatus();
		}
		// The review is sent for the configured username, so credentials must have been loaded by
		// createMergeRequestProvider.
		client.putPullRequestReview(getPlatformRepositoryIdentifier(schedulingParams.connector()),
				input.mergeRequest.getId(), getCredentials().username, codeStatus);
	}

	@Override
	protected void addInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
									 List<IReviewComment> reviewComments, MergeRequestAnnotationMechanism mechanism)
			throws ServiceCallException, StorageException {
		// The diff is fetched once and shared by both mechanisms.
		BitbucketServerPullRequestDiffs diffs =
				client.getPullRequestDiff(repositoryIdentifier, input.mergeRequest.getId());

		// Checked once; its result only shapes the test-gap line of the concluded report text.
		TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult testGapCheckerResult =
				checkTestGapLineCommentsRequirements(schedulingParams, input);

		for (MergeRequestAnnotationMechanism annotationMechanism : getMergeRequestAnnotationMechanisms(
				schedulingParams.connector())) {
			switch (annotationMechanism) {
				// Code Insights annotations need the diff but not the list of changed files.
				case PLATFORM_SPECIFIC -> postCodeInsightAnnotations(schedulingParams, input,
						reviewComments, repositoryIdentifier, diffs, testGapCheckerResult);
				case INLINE_COMMENTS -> {
					// Only the inline mechanism fetches changed paths, which it needs for the size
					// limit and the per-file cleanup.
					BitBucketServerPullRequestChanges changes =
							client.getPullRequestChanges(repositoryIdentifier, input.mergeRequest.getId());
					postInlineComments(schedulingParams,
							input, reviewComments, repositoryIdentifier, changes, diffs, testGapCheckerResult);
				}
				default -> throw new IllegalArgumentException("Unknown enum value " + annotationMechanism);
			}
		}
	}

	@Override
	protected void addBadgesAsMergeRequestComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		// Old badge comments are removed before posting, so the pull request keeps one current
		// badge comment.
		deleteExistingPullRequestComments(input,
				comment -> CcpCommentUtils.isMelnevoBadgeComment(comment.getText()));

		String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider());
		postPullRequestComment(input.mergeRequest.getId(), badgeAsMarkdown);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException {
		// Summary comments are searched across the whole pull request, not per changed file.
		deleteExistingPullRequestComments(input,
				comment -> CcpCommentUtils.isMelnevoTestGapSummaryComment(comment.getText()));
	}

	@Override
	protected void postTestGapSummaryComment(SchedulingParameters schedulingParams,
											 long pullRequestId, String commentContent) throws ServiceCallException {
		// Posted as a general comment that is not attached to any line.
		postPullRequestComment(pullRequestId, commentContent);
	}

	private void deleteExistingPullRequestComments(MergeRequestAnnotationInput input,
												   Predicate<BitbucketServerPullRequestComment> commentFilter) throws ServiceCallException {
		long pullRequestId = input.mergeRequest.getId();

		// Fetches every comment on the pull request, then keeps only those the filter accepts.
		List<BitbucketServerPullRequestComment> pullRequestComments = client.getPullRequestComments(repositoryIdentifier, pullRequestId);

		List<BitbucketServerPullRequestComment> existingAggregatedMelnevoComments =
				CollectionUtils.filter(pullRequestComments, commentFilter);
		// When deletion of replied comments is disabled this flag is false, and replied comments
		// get an outdated reply instead of being deleted.
		boolean melnevoIsAdmin = !BitbucketServerRepositoryConnectorDescriptor.DISABLE_COMMENT_WITH_REPLY_DELETION;

		try {
			// On a 409 saying replies must go first, the whole pass restarts; any other
			// ServiceCallException ends the loop and is not passed to the caller.
			for (BitbucketServerPullRequestComment comment : existingAggregatedMelnevoComments) {
				deleteOrReplyToComment(comment, melnevoIsAdmin, repositoryIdentifier, input.mergeRequest);
			}
		} catch (ServiceCallException serviceCallException) {
			// If a user tries to delete a comment that contains replies, we need to make sure that every reply was deleted first
			if (serviceCallException.getStatusCode() == 409
					&& serviceCallException.getResponseBody().contains(DELETE_COMMENTS_FIRST_MESSAGE)) {
				// Each restart fetches comments again, so ones already deleted are no longer seen.
				deleteExistingPullRequestComments(input, commentFilter);
			}
		}
	}

	private void postPullRequestComment(long pullRequestId, String commentContent) throws ServiceCallException {
		// The comment carries only its text; the other constructor arguments are null.
		client.postPullRequestComment(repositoryIdentifier, pullRequestId,
				new BitbucketServerPullRequestComment(null, commentContent, null));
	}

	private void postInlineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
									List<IReviewComment> reviewComments, PlatformRepositoryIdentifier repositoryIdentifier,
									BitBucketServerPullRequestChanges changes, BitbucketServerPullRequestDiffs diffs,
									TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult testGapCheckerResult)
			throws ServiceCallException {
		// Above the limit, nothing is deleted or posted. Stale Melnevo comments therefore remain
		// on very large pull requests.
		if (exceedsMaximumChangesPerPrLimit(changes.getValues())) {
			LOGGER.warn(
					"Merge request {} has too many changed files. Skipping updating and posting of diff line comments.",
					input.mergeRequest.identifier);
			return;
		}

		// Deletable Melnevo comments on the changed files are removed before new ones are built,
		// so reruns do not pile up duplicates.
		deleteExistingPullRequestComments(changes.getValues(), repositoryIdentifier,
				input.mergeRequest, comment -> CcpCommentUtils.isDeletableMelnevoComment(comment.getText()));
		// Findings are mapped to inline comments using the changed paths and the diff.
		List<BitbucketServerInlinePullRequestComment> commentsToBeAdded =
				BitbucketServerUtils.createInlineCommentsFromFindings(changes, reviewComments, diffs);

		// The report is concluded before commenting, so it does not depend on the comments being
		// posted.
		concludeInProgressReport(repositoryIdentifier, input, schedulingParams.linkProvider(), testGapCheckerResult);
		for (BitbucketServerInlinePullRequestComment comment : commentsToBeAdded) {
			try {
				// Each comment is posted separately; a failure is logged and the loop moves on to
				// the next one.
				client.postPullRequestComment(repositoryIdentifier, input.mergeRequest.getId(), comment);
			} catch (ServiceCallException e) {
				logServiceCallFailures(e);
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("Posting pull request comment failed: {}", e.getMessage(), e);
			}
		}
	}

	@VisibleForTesting
	public void postCodeInsightAnnotations(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
										   List<IReviewComment> reviewComments, PlatformRepositoryIdentifier repositoryIdentifier,
										   BitbucketServerPullRequestDiffs diffs,
										   TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult testGapCheckerResult)
			throws ServiceCallException {

		// Unlike inline comments, no existing annotations are deleted here and no changed-file
		// limit applies.
		List<BitbucketServerCodeInsightAnnotation> commentsToBeAdded =
				BitbucketServerUtils.createCodeInsightAnnotationsFromFindings(reviewComments, diffs);

		// When both mechanisms are enabled this runs twice per trigger; the delete-then-post in
		// concludeInProgressReport still leaves one report.
		concludeInProgressReport(repositoryIdentifier, input, schedulingParams.linkProvider(), testGapCheckerResult);
		for (BitbucketServerCodeInsightAnnotation codeInsightAnnotation : commentsToBeAdded) {
			try {
				// Each annotation is posted on its own; a failed one is logged and the rest
				// continue.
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
										   MergeRequestAnnotationInput input,
										   MelnevoCommitLinkProvider melnevoCommitLinkProvider,
										   TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult testGapCheckerResult)
			throws ServiceCallException {
		// Any existing Melnevo report for the head is removed first, so exactly one concluded
		// report stays for the commit.
		if (client.hasMelnevoReport(repositoryIdentifier, input.mergeRequest.sourceHead)) {
			client.deleteMelnevoReport(repositoryIdentifier, input.mergeRequest.sourceHead);
		}

		// Builds the text from the findings count and the test-gap checker result.
		String reportDetails = createConcludedReportDetails(input, testGapCheckerResult);

		// Posts the report for the merge request's head commit with the built details and links
		// from the provider.
		client.postConcludedReport(repositoryIdentifier, melnevoCommitLinkProvider, input.mergeRequest,
				reportDetails);
	}

	private static String createConcludedReportDetails(MergeRequestAnnotationInput input, TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult testGapCheckerResult) {
		StringBuilder builder = new StringBuilder();

		// Example for commit abc with SUCCESS: "Melnevo finished analyzing commit abc.", a blank
		// line, "- Findings: " plus the findings summary, then "- Test Gaps: " plus the
		// untested-method summary.
		builder.append("Melnevo finished analyzing commit ").append(input.mergeRequest.sourceHead).append(".");

		builder.append("\n\n- Findings: ")
				.append(VotingConnectorUtils.createVoteOutputSummaryForFindings(input.getAddedFindingsForVoting().size()));

		builder.append("\n- Test Gaps: ");
		// Only SUCCESS and TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED print a count, and these need
		// input.testGapInfo to be non-null or requireNonNull throws. Every other result prints its
		// failure reason instead.
		if (testGapCheckerResult
				== TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.SUCCESS
				|| testGapCheckerResult
				== TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED) {
			builder.append(VotingConnectorUtils
					.createVoteOutputSummaryForTestGaps(Objects.requireNonNull(input.testGapInfo).untestedMethods().size()));
		} else {
			builder.append(testGapCheckerResult.getFailureReason());
		}

		return builder.toString();
	}

	private void logServiceCallFailures(ServiceCallException e) {
		// The outdated case is logged as a warning naming the scheduling commit; every other
		// failure is logged as an error.
		if (e.getStatusCode() == 409 && e.getResponseBody().contains(OUTDATED_PULL_REQUEST_MESSAGE)) {
			LOGGER.warn(
					"Pull request became outdated while commenting. This can happen if new commits are pushed while voting on an older commit. Melnevo will comment on the new latest commit instead and skip commit {}",
					jobDescriptor.getSchedulingCommit(), e);
		} else {
			LOGGER.error("Posting pull request comment failed: {}", e.getMessage(), e);
		}
	}

	@VisibleForTesting
	public void deleteExistingPullRequestComments(List<BitbucketServerDiffPath> diffChangedPaths,
												  PlatformRepositoryIdentifier repositoryIdentifier, MergeRequest mergeRequest,
												  Predicate<BitbucketServerPullRequestComment> filterPredicate)
			throws ServiceCallException {

		// Above the limit, no comment is fetched or deleted.
		if (exceedsMaximumChangesPerPrLimit(diffChangedPaths)) {
			LOGGER.warn(
					"Merge request {} has too many changed files. Skipping deletion of existing pull request diff comments.",
					mergeRequest.identifier);
			return;
		}

		try {
			// Comments are fetched per changed path, so comments on files outside the change are
			// left alone.
			for (BitbucketServerDiffPath diffPath : diffChangedPaths) {
				List<BitbucketServerPullRequestComment> pullRequestComments =
						client.getPullRequestCommentsForPath(repositoryIdentifier, mergeRequest.getId(),
								diffPath.getPath());

				pullRequestComments = CollectionUtils.filter(pullRequestComments, filterPredicate);
				// Same flag as in the whole-pull-request variant.
				boolean melnevoIsAdmin = !BitbucketServerRepositoryConnectorDescriptor.DISABLE_COMMENT_WITH_REPLY_DELETION;

				for (BitbucketServerPullRequestComment comment : pullRequestComments) {
					deleteOrReplyToComment(comment, melnevoIsAdmin, repositoryIdentifier, mergeRequest);
				}
			}
		} catch (ServiceCallException serviceCallException) {
			// If a user tries to delete a comment that contains replies, we need to make sure that every reply was deleted first
			if (serviceCallException.getStatusCode() != 409
					|| !serviceCallException.getResponseBody().contains(DELETE_COMMENTS_FIRST_MESSAGE)) {
				throw serviceCallException;
			}
			deleteExistingPullRequestComments(diffChangedPaths, repositoryIdentifier, mergeRequest, filterPredicate);
		}
	}

	/**
	 * Checks whether the number of changed files exceeds the configured maximum of changed files per pull request.
	 */
	@VisibleForTesting
	public static boolean exceedsMaximumChangesPerPrLimit(List<BitbucketServerDiffPath> diffChangedPaths) {
		// Strictly greater than: with the default of 1000, 1000 paths pass and 1001 exceed.
		return diffChangedPaths.size() > MAX_BITBUCKET_FILES_CHANGED_PER_PR;
	}

	private void deleteOrReplyToComment(BitbucketServerPullRequestComment comment, boolean melnevoIsAdmin,
										PlatformRepositoryIdentifier repositoryIdentifier, MergeRequest mergeRequest) throws ServiceCallException {
		// A comment without replies is always deleted. A comment with replies is deleted together
		// with them only when replied-comment deletion is allowed.
		if (!comment.getReplies().isEmpty() && !melnevoIsAdmin) {
			// The comment has replies so we cannot delete it, but at least we can declare it as potentially outdated
			declareCommentPotentiallyOutdated(comment, repositoryIdentifier, mergeRequest);
		} else {
			deleteComment(comment, repositoryIdentifier, mergeRequest);
        }
    }

    /**
     * If there is a comment that contains replies, we cannot delete it or all its underlying comments.
     * Therefore, we can only declare the comment as potentially outdated.
     *
     * <p>
     * If the comment already has a reply that tells the user that the comment might be outdated,
     * nothing happens.
     *
     */
	private void declareCommentPotentiallyOutdated(BitbucketServerPullRequestComment comment, PlatformRepositoryIdentifier
			repositoryIdentifier, MergeRequest mergeRequest) throws ServiceCallException {
		// Only direct replies are searched for the outdated text, so a repeat run adds no second
		// reply.
		for (BitbucketServerPullRequestComment reply : comment.getReplies()) {
			if (reply.getText().contains(COMMENT_OUTDATED_TEXT)) {
				return;
			}
		}
		// The fourth argument is the parent comment id, which makes this post a reply.
		BitbucketServerPullRequestComment newReply = new BitbucketServerPullRequestComment(null,
				COMMENT_OUTDATED_TEXT, null, comment.getId());
		client.postPullRequestComment(repositoryIdentifier, mergeRequest.getId(), newReply);
	}

	private void deleteComment(BitbucketServerPullRequestComment comment, PlatformRepositoryIdentifier repositoryIdentifier,
							   MergeRequest mergeRequest) throws ServiceCallException {
		// Replies are deleted depth first before their parent, matching the server's refusal to
		// delete a comment that still has replies.
		if (!comment.getReplies().isEmpty()) {
			for (BitbucketServerPullRequestComment reply : comment.getReplies()) {
				deleteComment(reply, repositoryIdentifier, mergeRequest);
			}
		}
		// Sends the comment version taken from the fetched comment along with its id.
		client.deletePullRequestComment(repositoryIdentifier, mergeRequest.getId(), comment.getId(),
				comment.getVersion());
	}

	private static BitbucketServerRepositoryIdentifier getPlatformRepositoryIdentifier(ConnectorConfiguration connector) {
		// Parses the connector's repository name again on each call.
		return BitbucketServerRepositoryIdentifier.fromRepositoryName(getRepositoryName(connector));
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET_SERVER;
	}

	/** Schedules a new MR trigger if the pull request version was outdated. */
	private void rescheduleTriggerIfNecessary(ServiceCallException serviceCallException,
											  MergeRequestAnnotationInput input) throws ServiceCallException {
		try {
			// The job parameter carries the merge request identifier, and the job runs
			// BitbucketServerMergeRequestUpdateTrigger in the same project with a reason that
			// quotes the current scheduling reason.
			MergeRequestUpdateTriggerBase.JobParameter parameter = new MergeRequestUpdateTriggerBase.JobParameter(
					input.mergeRequest.identifier, false, null);
			JobDescriptor job = new JobDescriptor(jobDescriptor.getInternalProjectId(),
					jobDescriptor.getPublicProjectId(), BitbucketServerMergeRequestUpdateTrigger.class,
					null, parameter, "Reschedule trigger created with reason '"
					+ jobDescriptor.getSchedulingReason() +
					"' because we tried to update a pull request with outdated information.");
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);

			// The original conflict is rethrown after scheduling, so the current run still fails
			// and the new job redoes the update.
			throw serviceCallException;
		} catch (StorageException exception) {
			// A storage failure while scheduling is wrapped in a ServiceCallException that keeps
			// the cause.
			throw new ServiceCallException(
					"Could not reschedule trigger after pull request description update failed", exception);
		}
	}

	/** Checks whether the Bitbucket version supports the new CommitStatus API */
	private boolean bitbucketVersionSupportsNewCommitStatusApi() {
		String bitbucketVersion;
		try {
			// A failed request returns false, which selects the legacy API.
			bitbucketVersion = client.getServerVersion();
		} catch (ServiceCallException e) {
			logVersionCheckError("fetching the Bitbucket version failed", e);
			return false;
		}

		try {
			// Example: "7.6" is at least 7.4 and uses the new API, while "7.3" uses the legacy
			// one; an unparsable string also falls back to legacy.
			Version version = Version.parseVersion(bitbucketVersion);
			return version.isGreaterOrEqual(MIN_VERSION_FOR_NEW_COMMIT_STATUS_API);
		} catch (FormatException e) {
			logVersionCheckError("parsing the Bitbucket version '" + bitbucketVersion + "' failed", e);
			return false;
		}
	}

	private static void logVersionCheckError(String message, Exception cause) {
		LOGGER.atError().withThrowable(cause).log(
				"Cannot check if new build status API is supported because {}. Will use the legacy API.", message);
	}

	@Override
	protected boolean appendSizeValuesToMarkdownImage() {
		// Starts false, so images are not resized when the version cannot be fetched.
		boolean shouldResize = false;
		// Resizing needs a server at 7.5 or newer. Unlike the commit status check this is not
		// cached, so each call asks the server.
		Version minimumVersion = new Version(7, 5);
		try {
			shouldResize = !BitbucketServerRepositoryConnectorDescriptor.isOutdatedServerVersion(
					minimumVersion,
					client.getServerVersion()
			);
		} catch (ServiceCallException e) {
			LOGGER.error(
					"Failed to retrieve server version for Bitbucket. Markdown images will not be resized in pull requests.",
					e);
		}
		return shouldResize;
	}

	@Override
	protected boolean omitTitleInMarkdownImage() {
		// Titles are always left out of markdown images for Bitbucket Server.
		return true;
	}
}
