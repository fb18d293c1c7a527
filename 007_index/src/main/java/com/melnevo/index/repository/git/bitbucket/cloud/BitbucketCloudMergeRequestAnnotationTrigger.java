/*
 * Publishes analysis results for one Bitbucket Cloud pull request: a commit status and a
 * code-insights report with line annotations on the source head commit, badges or a comment-limit
 * warning in the description, and test-gap summary comments. createMergeRequestProvider builds the
 * client helper that the other Bitbucket-calling methods use, so it must run before them.
 * performVoting builds a pending report, runs the base voting, and then replaces any report
 * already on the head commit with the new one. When addFindingsVote and addInlineComments are
 * called in between, they fill in the report's verdict and the annotations. The report and
 * annotations fields carry that state from preparation to sending.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestAnnotationUtils;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adds Melnevo-related annotations to the merge requests action tab of finding kind ({@link CommitStatus}), artifact
 * kind({@link BitbucketCloudCommitReport}) and information on the merge request itself (body). Uses the
 * {@link BitbucketCloudClientHelper} for that, uses {@link BitbucketUtils} from the Bitbucket server implementation to
 * create the {@link CommitStatus}.
 */
public class BitbucketCloudMergeRequestAnnotationTrigger extends
		MergeRequestAnnotationTriggerBase<BitbucketCloudPullRequest, MergeRequestBuildJob> {

	/**
	 * Delimits the Melnevo content in the MR description.
	 */
	private static final String MARKER_START = "---";
	/**
	 * Equal to MARKER_START, so the Melnevo block in the description starts and ends with the same
	 * line of text.
	 */
	private static final String MARKER_END = "---";

	/**
	 * Set by createMergeRequestProvider; the methods that call Bitbucket go through it and would
	 * hit a null reference if that method had not run first.
	 */
	private BitbucketCloudClientHelper clientHelper;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Built fresh by prepareReport for each vote, updated by addFindingsVote, and replaced by the
	 * server's copy in sendReport.
	 */
	private BitbucketCloudCommitReport report;

	/**
	 * Null until addInlineComments runs; sendReport posts the annotations only when this is
	 * non-null and non-empty.
	 */
	private @Nullable List<BitbucketCloudCommitReportAnnotation> annotations;

	@Override
	protected VotingRecord.EVotingState performVoting(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {

		// The report must exist before the base voting runs, because addFindingsVote writes its
		// details and state into it.
		prepareReport(schedulingParams, input);
		VotingRecord.EVotingState state = super.performVoting(schedulingParams, input);

		try {
			// Removes the report already on the source head so only the new one remains; the
			// delete…AfterCommentLimitExceeded methods use the same call to drop inline comments.
			clientHelper.deleteReport(input.mergeRequest.sourceHead);
			// Checks for cancellation after the delete and before posting, so a canceled run posts
			// no new report.
			verifyNotCanceled();
			sendReport(input);
		} catch (ServiceCallException e) {
			// Client failures while replacing the report become a voting error tied to the
			// scheduling commit, and the state computed above is not returned.
			throw new VotingException.Error(schedulingParams.schedulingCommit(), e);
		}
		return state;
	}

	private void sendReport(MergeRequestAnnotationInput input) throws ServiceCallException {
		// Keeps the report as returned by the server in place of the locally built one.
		this.report = clientHelper.postCommitReport(input.mergeRequest.sourceHead, report);
		// Skips the annotations call when addInlineComments never ran or produced nothing, e.g. a
		// pull request with zero review comments.
		if (!CollectionUtils.isNullOrEmpty(annotations)) {
			clientHelper.postAnnotations(input.mergeRequest.sourceHead, annotations);
		}
	}

	private void prepareReport(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) {
		// A new object per vote, so details and state from an earlier vote do not carry over.
		report = new BitbucketCloudCommitReport();
		report.setReporter("Melnevo");
		report.setLink(schedulingParams.linkProvider().createMergeRequestDetailsLink(input.mergeRequest.identifier));
		report.setLogoUrl(schedulingParams.linkProvider().createMelnevoNotificationLogoLink());
		report.setData(new ArrayList<>());
		// Starts as PENDING; addFindingsVote moves it to PASSED or FAILED.
		report.setReportState(BitbucketCloudCommitReport.EBitbucketCloudReportState.PENDING);
		// A constant id, so every vote writes a report with the same external id on a commit.
		report.setExternalId("melnevo-insights");
		report.setReportType(BitbucketCloudCommitReport.EBitBucketCloudReportType.BUG);
		// Overwritten by addFindingsVote with the commit status description.
		report.setDetails("Melnevo");
		report.setTitle("Melnevo Insights  ");
	}

	@Override
	protected BitbucketCloudMergeRequestProvider createMergeRequestProvider(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters)
			throws StorageException, ServiceCallException {
		// Global storage supplies the installation and access-token indices the client helper is
		// built from.
		GlobalStorageSystem globalPartition = indexLayer.openGlobalStorageSystem();
		// Storing the helper in the field is a side effect the Bitbucket-calling methods of this
		// class depend on.
		clientHelper = new BitbucketCloudClientHelper(getRepositoryName(schedulingParameters.connector()),
				globalPartition.openGlobalIndex(BitbucketCloudInstallationIndex.class),
				globalPartition.openGlobalIndex(AccessTokenIndex.class));
		return new BitbucketCloudMergeRequestProvider(clientHelper);
	}

	@Override
	public String buildMergeRequestMarkdownContent(MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) {
		// If MetaIndex cannot be opened, this stays false and the badge table is built as if no
		// requirements connector exists.
		boolean projectHasRequirementsConnector = false;
		try {
			projectHasRequirementsConnector = VotingConnectorUtils
					.projectHasRequirementsConnector(openIndexInProject(MetaIndex.class), LOGGER);
		} catch (StorageException e) {
			LOGGER.error("Error opening MetaIndex for project, assuming no requirements connector enabled", e);
		}
		return input.buildMergeBadgesAsMarkdownTableBitbucketCloud(linkProvider, projectHasRequirementsConnector);
	}

	@Override
	protected void addBadgesToMergeRequest(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeAsMarkdown) throws ServiceCallException, StorageException {
		// Reads the pull request from the server so the description is edited from its latest
		// text, not from the copy held in input.
		BitbucketCloudPullRequest pullRequest = clientHelper.getPullRequest(input.mergeRequest.getId());

		// Matches badges previously posted in the merge request description.
		Pattern oldBadgesPattern = Pattern.compile(
				Pattern.quote(MARKER_START.trim()) + "[\\S\\n\\r\\s]*?" + Pattern.quote("Open in Melnevo")
						+ "[\\S\\n\\r\\s]*?" + Pattern.quote(MARKER_END.trim()), Pattern.DOTALL);

		// The pattern runs lazily from a '---' through the first 'Open in Melnevo' to the next
		// '---', with any characters between; for 'Intro\n---\n[Open in Melnevo](x)\n---' it
		// covers everything after 'Intro\n'. The pattern, the markers and the connector's
		// top-position flag go to updateDescription, which calls back with the new text.
		MergeRequestAnnotationUtils.updateDescription(pullRequest.getDescription(), badgeAsMarkdown, MARKER_START,
				MARKER_END, oldBadgesPattern, isBadgeSetToTopPosition(schedulingParams.connector()), newDescription -> {
					// The callback writes the new description into the fetched pull request and
					// sends the whole object back through putUpdatePullRequest.
					pullRequest.setDescription(newDescription);
					clientHelper.putUpdatePullRequest(pullRequest);
				});
	}

	@Override
	protected VotingRecord.EVotingState addFindingsVote(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		// The status is built from the number of added findings and the details link;
		// BitbucketUtils sets its state and description.
		CommitStatus status = BitbucketUtils.createFindingsCommitStatus(input.getAddedFindingsForVoting().size(),
				input.createMergeRequestDetailsLink(schedulingParams.linkProvider()));
		// Posted to the source head, the same commit that sendReport later attaches the report to.
		clientHelper.postNewCommitStatus(status, input.mergeRequest.sourceHead);
		// Copies the status text into the report so both show the same summary.
		report.setDetails(status.getDescription());
		// Only the exact state "SUCCESSFUL" counts as positive; any other state marks the report
		// FAILED and returns a negative vote.
		if (status.getState().equals("SUCCESSFUL")) {
			report.setReportState(BitbucketCloudCommitReport.EBitbucketCloudReportState.PASSED);
			return VotingRecord.EVotingState.VOTED_POSITIVE;
		}
		report.setReportState(BitbucketCloudCommitReport.EBitbucketCloudReportState.FAILED);
		return VotingRecord.EVotingState.VOTED_NEGATIVE;
	}

	@Override
	protected void addInlineComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism mechanism) {
		// Only converts the comments; nothing is posted here, as sendReport posts them after the
		// base voting. toList yields an unmodifiable list.
		annotations = reviewComments.stream().map(BitbucketCloudCommitReportAnnotation::fromReviewComment).toList();
		// The method reference defers toString until debug logging is actually enabled.
		LOGGER.debug("Prepare inline comments: {}", annotations::toString);
	}

	@Override
	protected void deleteExistingTestGapSummaryComments(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, JsonSerializationException {
		// Fetches every comment on the pull request and keeps those whose raw text is recognized
		// as a test-gap summary; other comments are left untouched.
		long pullRequestId = input.mergeRequest.getId();
		List<BitbucketCloudPullRequestComment> pullRequestComments = clientHelper.getAllPullRequestComments(
				pullRequestId);
		List<BitbucketCloudPullRequestComment> existingAggregatedMelnevoComments = CollectionUtils.filter(
				pullRequestComments,
				pullRequestComment -> CcpCommentUtils.isMelnevoTestGapSummaryComment(
						pullRequestComment.getRawContent()));

		for (BitbucketCloudPullRequestComment comment : existingAggregatedMelnevoComments) {
			// One client call per matching comment; the comment id is narrowed to int for that
			// call.
			clientHelper.deletePullRequestComment(pullRequestId, comment.id().intValue());
		}
	}

	@Override
	protected void postTestGapSummaryComment(CommitVotingTriggerBase.SchedulingParameters schedulingParams,
			long pullRequestId, String commentContent) throws ServiceCallException {
		// Posted as a general pull-request comment, not as a report annotation.
		clientHelper.postPullRequestComment(pullRequestId, commentContent);
	}

	@Override
	protected void addLineCommentLimitWarningToDescription(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			String commentLimitWarningExceededMessage, String commentLimitWarningFormat)
			throws ServiceCallException, StorageException {
		// Fetches the latest description, as addBadgesToMergeRequest does, so the warning is
		// merged into the current text between the markers.
		BitbucketCloudPullRequest pullRequest = clientHelper.getPullRequest(input.mergeRequest.getId());

		String newDescription = MergeRequestAnnotationUtils.compileDescriptionWithLimitCommentWarning(
				commentLimitWarningExceededMessage, pullRequest.getDescription(), MARKER_START, MARKER_END,
				commentLimitWarningFormat);
		pullRequest.setDescription(newDescription);
		// Sends the whole updated pull request back, as in addBadgesToMergeRequest.
		clientHelper.putUpdatePullRequest(pullRequest);
	}

	@Override
	protected EnumSet<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector) {
		// Only the platform-specific mechanism, whatever the connector configuration says.
		return EnumSet.of(MergeRequestAnnotationMechanism.PLATFORM_SPECIFIC);
	}

	@Override
	protected void deleteInlineFindingsCommentsAfterCommentLimitExceeded(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		// Inline comments are posted as annotations of the report in sendReport, so this deletes
		// the whole report on the source head.
		clientHelper.deleteReport(input.mergeRequest.sourceHead);
	}

	@Override
	protected void deleteInlineTestGapCommentsAfterCommentLimitExceeded(
			CommitVotingTriggerBase.SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// Findings and test-gap annotations share one report, so this case also deletes it
		// entirely.
		clientHelper.deleteReport(input.mergeRequest.sourceHead);
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.BITBUCKET;
	}
}
