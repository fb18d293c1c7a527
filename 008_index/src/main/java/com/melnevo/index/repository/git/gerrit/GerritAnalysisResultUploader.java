package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.FindingDeltaWithExclusions;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestFindingChurnList;
import com.melnevo.index.merge_request.MergeRequestFindingCount;
import com.melnevo.index.merge_request.MergeRequestFindingsCategorizer;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.merge_request.comments.RepositoryPathMapper;
import com.melnevo.index.merge_request.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.CommentInput;
import com.melnevo.index.repository.git.gerrit.data.CommentRange;
import com.melnevo.index.repository.git.gerrit.data.FileInfo;
import com.melnevo.index.repository.git.gerrit.data.ReviewInput;
import com.melnevo.index.repository.git.gerrit.data.RobotCommentInput;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculator;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorIndexes;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.ListMapCollector;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Reviews analysis results by uploading them with +1 or -1 votes to a Gerrit
 * commit.
 */
public class GerritAnalysisResultUploader {

	static private final Logger LOGGER = LogManager.getLogger();

	/** The max length of the commit message title for the review comment. */
	private static final int MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT = 100;

	/** Rest call upload timeout. */
	public static final Duration UPLOAD_TIMEOUT = Duration.ofMinutes(6L);

	/** Message for the review. */
	public static final String FINDING_LINE_COMMENT_LIMIT_WARNING = "* There are %s added findings. This number exceeds the set limit for findings to be shown as individual comments.";

	/**
	 * Various indexes.
	 */
	private final GerritIndexParameters indexes;

	/** Tracked findings index entries which revision ID is found to correspond to the revision ID in tracked finding index */
	private final TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** Tracked findings index entries which revision ID is found to correspond to the revision ID in tracked finding index for previously voted patch set */
	private final TrackedFindingsByIdIndex trackedFindingsByIdIndexForPreviouslyVotedPatchSet;


	/** Parameters for the Gerrit configuration. */
	private final GerritConfigurationParameters gerritConfigurationParameters;

	/** The commit to vote for. */
	private final CommitDescriptor schedulingCommit;

	/**
	 * A string that, if not empty, contains information on the blacklisted finding
	 * details that will be uploaded.
	 */
	private final String findingBlacklistEventString;
	/** The review label. */
	private final String reviewLabel;
	/** The REST client to perform upload and download operations to/from Gerrit */
	private final GerritRestClient gerritRestClient;
	/** Patterns for the files to include/exclude. */
	private final IncludeExcludeAntPatternSupport includeExcludePatterns;
	/** The id of the Gerrit repository connector providing the commits to review. */
	private final String gerritRepositoryConnectorId;

	/**
	 * An engine that creates review comments for findings.
	 */
	private final ReviewCommentEngine reviewCommentEngine;

	/**
	 * Provides links from voted commits to various details pages in Melnevo
	 */
	private final MelnevoCommitLinkProvider linkProvider;

	private final boolean includeTestGapInformation;

	private final IndexLayer indexLayer;

	private final InternalProjectId projectId;

	private final boolean commitAlertsEnabled;

	/** Gerrit base url */
	private final String baseUrl;

	public GerritAnalysisResultUploader(CommitDescriptor schedulingCommit, String findingBlacklistEventString,
			String reviewLabel, ERestClientAuthenticationMode restClientAuthenticationMode,
			GerritIndexParameters indexes, TrackedFindingsByIdIndex trackedFindingsByIdIndex, TrackedFindingsByIdIndex trackedFindingsByIdIndexForPreviouslyVotedPatchSet,
			GerritConfigurationParameters gerritConfigurationParameters, MelnevoCommitLinkProvider linkProvider,
			ExternalCredentials externalAccount, IncludeExcludeAntPatternSupport includeExcludePatterns,
			String gerritRepositoryConnectorId, ReviewCommentEngine reviewCommentEngine, boolean includeTestGapInformation,
			IndexLayer indexLayer, InternalProjectId projectId, boolean commitAlertsEnabled) {
		this.schedulingCommit = schedulingCommit;
		this.findingBlacklistEventString = findingBlacklistEventString;
		this.reviewLabel = reviewLabel;
		this.indexes = indexes;
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsByIdIndexForPreviouslyVotedPatchSet = trackedFindingsByIdIndexForPreviouslyVotedPatchSet;
		this.includeExcludePatterns = includeExcludePatterns;
		this.gerritRepositoryConnectorId = gerritRepositoryConnectorId;
		this.commitAlertsEnabled = commitAlertsEnabled;
		// An empty include list would match nothing, so a match-all include pattern is added. Note
		// that this mutates the passed-in pattern object.
		if (this.includeExcludePatterns.getIncludePatterns().isEmpty()) {
			this.includeExcludePatterns.addMatchAllIncludePattern();
		}
		this.gerritConfigurationParameters = gerritConfigurationParameters;
		this.linkProvider = linkProvider;
		this.reviewCommentEngine = reviewCommentEngine;
		this.includeTestGapInformation = includeTestGapInformation;
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.gerritRestClient = new GerritRestClient(externalAccount.uri, externalAccount.username,
				externalAccount.password, Collections.emptyList(), (int) UPLOAD_TIMEOUT.toSeconds(), restClientAuthenticationMode);
		this.baseUrl = externalAccount.uri;
	}

	/**
	 * Either computes and uploads a review to Gerrit or throws an exception with
	 * the reason why the review is not being uploaded.
	 *
	 * @throws StorageException if findings could not be aggregated or there is a
	 *                          problem with the storage itself.
	 * @see #calculateVotingInput()
	 */
	public VotingRecord.EVotingState execute() throws StorageException, VotingException {
		// Persisting comes before uploading, so dashboard data is stored even if the upload is
		// skipped or fails afterwards.
		GerritVotingInput votingInput = calculateVotingInput();
		persistVotingInput(votingInput);
		return uploadVotingInput(votingInput);
	}

	private RepositoryLogEntryAggregate getMostRecentGerritCommit() throws VotingException, StorageException {
		// re-evaluate on the final commit, as it has the most up to date merge request
		// information from gerrit
		RepositoryLogEntryAggregate logEntry = Objects.requireNonNull(indexes.repositoryLogIndex.getEntry(schedulingCommit));
		if (isGerritCommit(logEntry)) {
			return logEntry;
		}

		List<CommitDescriptor> commitsOnReviewedBranch = getCommitsOnReviewedBranch();
		// Walks the sorted branch commits from newest to oldest, so the latest Gerrit commit that
		// has a revision is chosen.
		for (int i = commitsOnReviewedBranch.size() - 1; i >= 0; i--) {
			RepositoryLogEntryAggregate logEntryFromHistory = Objects
					.requireNonNull(indexes.repositoryLogIndex.getEntry(commitsOnReviewedBranch.get(i)));
			if (isGerritCommit(logEntryFromHistory)) {
				return logEntryFromHistory;
			}
		}

		// Reached when neither the scheduling commit nor any commit on its branch comes from this
		// connector with a revision, so there is nothing to upload to.
		throw new VotingException.Error(schedulingCommit,
				"No Gerrit commit found on branch: " + schedulingCommit.getBranchName());
	}

	private boolean isGerritCommit(RepositoryLogEntryAggregate logEntry) {
		// We also need to check for the revision, as it is needed to upload anything.
		return logEntry.getRevision() != null && logEntry.containsRepositoryIdentifier(gerritRepositoryConnectorId);
	}

	/**
	 * Evaluates the {@link MergeRequestFindingChurnList} and uses it to compute the
	 * input needed to perform the review. If a negative review should be performed
	 * it generates review comments that needs to be uploaded for each finding added
	 * to the changed files.
	 *
	 * @throws VotingException  if the commit is not eligible for a review upload
	 * @throws StorageException if the findings could not be aggregated
	 */
	public GerritVotingInput calculateVotingInput() throws VotingException, StorageException {
		if (!GerritUtils.isGerritBranch(schedulingCommit.getBranchName())) {
			throw GerritVotingSkippedException.notAGerritBranch(schedulingCommit);
		}

		RepositoryLogEntryAggregate logEntryToVoteOn = getMostRecentGerritCommit();

		String changeNumber = GerritUtils.getChangeNumber(logEntryToVoteOn.getCommit().getBranchName());
		try {
			ChangeInfo changeInfo = gerritRestClient.getChangeDetails(changeNumber);
			MergeRequest mergeRequest = createMergeRequest(logEntryToVoteOn, changeInfo);

			if (mergeRequest.status != EMergeRequestStatus.OPEN) {
				// don't vote for base commits and abandoned MRs
				throw GerritVotingSkippedException.mergedOrAbandoned(schedulingCommit);
			}

			Set<String> changedFiles = gerritRestClient.getChangedFiles(changeNumber, logEntryToVoteOn.getRevision())
					.keySet();
			// The commit message and merge list entries that Gerrit reports as files are pseudo
			// files, so they must not count as changed files for filtering findings.
			changedFiles.remove(FileInfo.getCommitMsg());
			changedFiles.remove(FileInfo.getMergeList());
			return createReviewInput(mergeRequest, logEntryToVoteOn, changedFiles);
		} catch (ServiceCallException e) {
			throw new VotingException.Error(schedulingCommit,
					"Problem getting data from Gerrit for change: " + changeNumber, e);
		}
	}

	/**
	 * When the scheduled commit is a base commit and not HEAD, we only show
	 * findings introduced on the said base commit so as to ignore duplicate
	 * findings added as comments on the previous commits.
	 */
	private boolean shouldCommentOnlyCommitDelta(RepositoryLogEntry logEntryToVoteOn) {
		// True when a later Gerrit commit was chosen for voting, meaning the scheduling commit is
		// an earlier commit of the change and only its own delta is commented on.
		return !logEntryToVoteOn.getCommit().equals(schedulingCommit);
	}

	/**
	 * Persists the MR data for the Gerrit dashboard
	 */
	public void persistVotingInput(GerritVotingInput votingInput) throws StorageException {
		// persist the merge request details. Delta information is only stored for
		// inputs that carry a delta.

		MergeBaseInfo mergeBaseInfo = null;
		FindingChurnList findingChurn = new FindingChurnList(votingInput.logEntryToVoteOn.getCommit());
		ImpactedSpecItemsDelta impactedSpecItemsDelta = new ImpactedSpecItemsDelta();
		MergeRequestTestGapInfo testGapInfo = null;

		if (votingInput instanceof GerritVotingInput.WithDelta deltaInput) {
			findingChurn.addAddedFindings(deltaInput.filteredFindings.findingsAddedOnBranch);

			mergeBaseInfo = deltaInput.mergeBase;
			testGapInfo = deltaInput.testGapInfo;

			// Spec item deltas are computed only when both storage systems are available.
			// Otherwise the empty delta created above is stored.
			if (indexes.getProjectStorageSystem() != null && indexes.getGlobalStorageSystem() != null) {
				MergeRequestImpactedSpecItemsCalculatorIndexes indexes = new MergeRequestImpactedSpecItemsCalculatorIndexes(
						deltaInput.lastCommit, deltaInput.mergeBase, this.indexes.getProjectStorageSystem(),
						this.indexes.getGlobalStorageSystem(), this.indexes.getParallelTaskExecutor());
				if (indexes.specItemReferencesPresentInCodeBase()) {
					MergeRequestImpactedSpecItemsCalculator impactedSpecItemCalculator = new MergeRequestImpactedSpecItemsCalculator(
							indexes, new ArrayList<>(deltaInput.changedFiles));
					impactedSpecItemsDelta = impactedSpecItemCalculator.calculateDelta();
				}
			}
		}

		var testGapStates = Optional.ofNullable(testGapInfo).map(MergeRequestTestGapInfo::testGapStates).orElse(null);
		storeMergeRequest(votingInput.mergeRequest, mergeBaseInfo, findingChurn, impactedSpecItemsDelta, testGapStates);
	}

	/**
	 * Uploads the given voting input to Gerrit.
	 */
	public VotingRecord.EVotingState uploadVotingInput(GerritVotingInput votingInput)
			throws StorageException, VotingException {
		try {
			ReviewInput reviewInput = createReviewInput(votingInput);
			// Skips the upload instead of posting an empty review for an intermediate commit that
			// adds nothing to comment on.
			if (shouldCommentOnlyCommitDelta(votingInput.logEntryToVoteOn) && !reviewInput.hasComments()) {
				// comment only commit delta is enabled and this is not a blacklist event or the
				// last commit, but it doesn't introduce any new findings thus, it is
				// eventually desired to not do anything here.
				throw GerritVotingSkippedException.emptyCommitAndNoComments(schedulingCommit);
			}
			gerritRestClient.uploadReview(votingInput.changeNumber, votingInput.logEntryToVoteOn.getRevision(),
					reviewInput);
			Collection<String> reviewVotes = reviewInput.getReviewVotes();

			// Both REJECT and DISLIKE count as negative. Any other vote, including NO_SCORE, is
			// reported as VOTED_POSITIVE.
			if (reviewVotes.contains(EGerritReviewVote.REJECT.getLabel())
					|| reviewVotes.contains(EGerritReviewVote.DISLIKE.getLabel())) {
				return VotingRecord.EVotingState.VOTED_NEGATIVE;
			}
			return VotingRecord.EVotingState.VOTED_POSITIVE;

		} catch (ServiceCallException e) {
			throw new VotingException.Error(schedulingCommit, "Problem uploading review to Gerrit: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Creates a {@link MergeRequest} from a {@link ChangeInfo} object.
	 */
	private MergeRequest createMergeRequest(RepositoryLogEntryAggregate logEntryToVoteOn, ChangeInfo changeInfo) {
		MergeRequestIdentifier id = new MergeRequestIdentifier(gerritRepositoryConnectorId, changeInfo.getNumber());
		var status = EMergeRequestStatus.OPEN;
		if ("MERGED".equals(changeInfo.getStatus())) {
			status = EMergeRequestStatus.MERGED;
		} else if ("ABANDONED".equals(changeInfo.getStatus())) {
			status = EMergeRequestStatus.OTHER;
		}
		return new MergeRequest(id, status, StringUtils.getFirstLine(logEntryToVoteOn.getMessage()),
				new MergeRequestProvider.SourceBranchAndCommit(logEntryToVoteOn.getCommit().getBranchName(),
						logEntryToVoteOn.getRevision()),
				changeInfo.getBranch(), getUrl(baseUrl, changeInfo, logEntryToVoteOn),
				Instant.now().toEpochMilli(),
				Instant.now().toEpochMilli());
	}

	private static String getUrl(String baseUrl, String repositoryName, long changeNumber, long patchNumber) {
		return StringUtils.ensureEndsWith(baseUrl, "/") + "c/" + repositoryName + "/+/" + changeNumber + "/"
				+ patchNumber;
	}

	private static String getUrl(String baseUrl, ChangeInfo changeInfo, RepositoryLogEntryAggregate logEntryToVoteOn) {
		String branchName = logEntryToVoteOn.getCommit().getBranchName();
		// The patch set number is the last segment of the branch name; a branch name whose last
		// segment is not numeric makes parseLong throw NumberFormatException.
		long patchNumber = Long.parseLong(branchName.substring(branchName.lastIndexOf("/") + 1));
		return getUrl(baseUrl, changeInfo.getProject(), changeInfo.getNumber(), patchNumber);
	}

	/**
	 * Stores the given MR including finding churn information.
	 */
	private void storeMergeRequest(MergeRequest mergeRequest, @Nullable MergeBaseInfo mergeInfo,
			FindingChurnList findingChurn, ImpactedSpecItemsDelta specItemReferenceDiffs,
			CounterSet<ETestGapState> testGapStates) throws StorageException {
		// Only open merge requests get their delta updated. A closed one is removed from the index
		// only when no delta was ever stored and it qualifies for removal.
		if (mergeRequest.status == EMergeRequestStatus.OPEN) {
			indexes.mergeRequestIndex.reAssociateMergeRequest(mergeRequest);
			indexes.mergeRequestDeltaIndex.updateDelta(mergeRequest.identifier, mergeInfo, findingChurn,
					specItemReferenceDiffs, testGapStates);
		} else {
			Optional<MergeRequestDeltaIndex.MergeRequestDelta> delta = indexes.mergeRequestDeltaIndex
					.getDelta(mergeRequest.identifier);
			if (delta.isEmpty() && mergeRequest.shouldBeRemovedFromIndex()) {
				indexes.mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
			}
		}
	}

	/**
	 * Separates all findings within a given delta into different categories and
	 * applies exclusions to each category of findings.
	 *
	 * @param findingChurn A delta of the findings modifications on the merge
	 *                     request branch.
	 * @return A version of the given delta with certain findings separated into
	 * categories and allocated exclusions.
	 * @throws StorageException thrown in case any of the indexes cannot be accessed
	 */
	private FindingDeltaWithExclusions categorizeFindings(FindingChurnList findingChurn) throws StorageException {
		// Without a blacklist index, findings are not categorized and no exclusions are applied.
		if (indexes.findingBlacklistIndex == null) {
			return FindingDeltaWithExclusions.fromFindingChurnList(findingChurn);
		}

		return new MergeRequestFindingsCategorizer(indexes.findingBlacklistIndex, includeExcludePatterns)
				.categorizeFindings(findingChurn);
	}

	private static CommentInput createBlacklistingComment(TrackedFinding finding,
			FindingBlacklistInfo findingBlacklistInfo, String blackListingEvent) {
		return new CommentInput(finding.getLocation().getUniformPath(),
				blackListingEvent + formatBlacklistInfo(findingBlacklistInfo),
				createCommentRange(finding.getLocation()), false);
	}

	/** Returns the comment range for a {@link TrackedFinding}. */
	private static CommentRange createCommentRange(ElementLocation location) {
		if (location instanceof TextRegionLocation textLocation) {
			return new CommentRange(textLocation.getRawStartLine());
		}
		// Findings without a text region are anchored to line 1 of their file.
		return new CommentRange(1);
	}

	/**
	 * Formats the blacklist information.
	 *
	 * @return an empty String if there's no {@link FindingBlacklistInfo} and a
	 * String containing that informations otherwise
	 */
	private static String formatBlacklistInfo(FindingBlacklistInfo findingBlacklistInfo) {
		// A missing blacklist info adds nothing, so the message shows only the event text.
		if (findingBlacklistInfo == null) {
			return "";
		}

		return " by " + findingBlacklistInfo.getUser() + ", rationale: \"" + findingBlacklistInfo.getRationale()
				+ "\"";
	}

	/**
	 * Creates the review input for the new upload.
	 *
	 * @param changedFiles The files that have been changed on the current commit
	 * @throws StorageException if index errors occur
	 * @throws VotingException  if no commit can be found
	 */
	private GerritVotingInput createReviewInput(MergeRequest mergeRequest, RepositoryLogEntryAggregate logEntryToVoteOn,
			Set<String> changedFiles) throws StorageException, VotingException {
		List<ParentedCommitDescriptor> commitsOnBranch = indexes.commitDescriptorIndex
				.getCommits(getCommitsOnReviewedBranch());
		// With no analyzed commits, a fixed RECOMMEND vote with no comments is returned, and
		// persistVotingInput stores no delta for it.
		if (commitsOnBranch.isEmpty()) {
			LOGGER.warn("No analyzed commits found on branch {}. Falling back to default +1 vote.",
					schedulingCommit.getBranchName());
			return new GerritVotingInput.WithReviewInput(mergeRequest,
					logEntryToVoteOn.toAggregateLogEntryWithPrimaryRepository(), new ReviewInput(reviewLabel,
							EGerritReviewVote.RECOMMEND, Collections.emptyList(),
							"Melnevo Review: No changes present in Melnevo analysis scope.", Collections.emptyList()));
		}
		ParentedCommitDescriptor firstCommit = commitsOnBranch.getFirst();

		// A first commit without a parent falls back to a copy of itself with a decremented
		// timestamp, so the merge base lies just before the branch.
		CommitDescriptor mergeBaseCommit = Optional.ofNullable(firstCommit.getFirstParentCommit())
				.orElse(firstCommit.getCommit().cloneWithDecrementedTimestamp());
		Optional<CommitDescriptor> optionalLastCommit = GerritUtils
				.getLastRealCommitOnBranch(commitsOnBranch, indexes.repositoryLogIndex)
				.map(ParentedCommitDescriptor::getCommit);
		CommitDescriptor lastCommit = optionalLastCommit
				.orElseThrow(() -> new VotingException.Error(schedulingCommit, "No viable commit found!"));
		RepositoryLogEntryAggregate logEntryForLastCommit = indexes.repositoryLogIndex.getEntry(lastCommit);

		MergeBaseInfo mergeBase = new MergeBaseInfo(mergeBaseCommit, mergeBaseCommit, firstCommit, commitsOnBranch);

		Integer numberOfAffectedSpecItems = calculateNumberOfAffectedSpecItems(mergeBase);
		MergeRequestTestGapInfo testGapInfo = calculateTestGapInfo(mergeRequest, mergeBase);
		FilteredFindings filteredFindings = filterFindings(
				CollectionUtils.map(commitsOnBranch, ParentedCommitDescriptor::getCommit), changedFiles);

		CommitAlerts commitAlerts = getCommitAlerts();

		return new GerritVotingInput.WithDelta(mergeRequest, changedFiles, filteredFindings,
				logEntryToVoteOn.toAggregateLogEntryWithPrimaryRepository(), mergeBase, lastCommit,
				logEntryForLastCommit, numberOfAffectedSpecItems, testGapInfo, commitAlerts);
	}

	private CommitAlerts getCommitAlerts() throws StorageException {
		CommitAlerts commitAlerts = null;
		// Alerts are read for the scheduling commit, not for the commit that is voted on.
		if (indexes.getProjectStorageSystem() != null && commitAlertsEnabled) {
			CommitAlertIndex commitAlertIndex = indexes.getProjectStorageSystem()
					.openProjectIndex(CommitAlertIndex.class, null);
			commitAlerts = commitAlertIndex.getEntry(schedulingCommit);
		}
		return commitAlerts;
	}

	private ReviewInput createReviewInput(GerritVotingInput input) throws StorageException, VotingException {
		if (input instanceof GerritVotingInput.WithReviewInput) {
			return ((GerritVotingInput.WithReviewInput) input).reviewInput;
		} else {
			GerritVotingInput.WithDelta votingInput = CCSMAssert.checkedCast(input,
					GerritVotingInput.WithDelta.class);
			// Skips the vote entirely when none of the change's files match the include/exclude
			// patterns.
			if (!CollectionUtils.anyMatch(votingInput.changedFiles, includeExcludePatterns::isIncluded)) {
				throw GerritVotingSkippedException.changeDoesNotAffectIncludedFiles(schedulingCommit);
			}

			String mergeRequestLink = createMergeRequestDetailsLink(votingInput);
			// The vote is computed before filterFindingsToSchedulingCommit narrows the findings,
			// so it reflects the whole branch while comments may cover only the scheduling commit.
			EGerritReviewVote gerritVote = evaluateFindings(votingInput.filteredFindings);

			// Blacklisting uploads post a single comment on the blacklisted finding and no regular
			// finding comments.
			if (isUploadForBlacklistingEvent()) {
				return createReviewInputForBlacklisting(votingInput.logEntryForLastCommit, mergeRequestLink,
						gerritVote);
			}

			if (shouldCommentOnlyCommitDelta(input.logEntryToVoteOn)) {
				filterFindingsToSchedulingCommit(votingInput.filteredFindings);
			}

			List<TrackedFinding> findingsRelevantForComments = votingInput.filteredFindings.findingsRelevantForComments;
			// Compares against the limit after all filters have run. When the limit is exceeded,
			// no line comments are posted and the summary gets a warning instead.
			boolean exceedsFindingsCommentLimit = findingsRelevantForComments
					.size() > votingInput.findingsCommentsLimit;

			List<RepositoryPathMapper.RepositoryReviewComment> reviewComments = reviewCommentEngine
					.getReviewComments(findingsRelevantForComments);
			CommitVotingTriggerBase.logCommentedFindingsForCommit(schedulingCommit, findingsRelevantForComments);
			if (votingInput.commitAlerts != null) {
				reviewComments.addAll(reviewCommentEngine.getReviewCommentsForAlerts(votingInput.commitAlerts));
				CommitVotingTriggerBase.logCommentedAlertsForCommit(schedulingCommit, votingInput.commitAlerts);
			}

			String gerritMessage = formatGerritMessage(
					StringUtils.emptyIfNull(votingInput.logEntryForLastCommit.getMessage()),
					votingInput.numberOfAffectedSpecItems, votingInput.getTestGapStates(), /*
																						 * only
																						 * blacklisting
																						 * information
																						 */
					"", mergeRequestLink, exceedsFindingsCommentLimit, findingsRelevantForComments.size());

			return new ReviewInput(reviewLabel, gerritVote, Collections.emptyList(), gerritMessage,
					createComments(exceedsFindingsCommentLimit, reviewComments));
		}
	}

	private void filterFindingsToSchedulingCommit(FilteredFindings filteredFindings) throws StorageException {
		FindingChurnList churn = indexes.findingChurnListIndex.getEntry(schedulingCommit);
		// Without churn data for the scheduling commit, every finding is filtered out, so nothing
		// is commented on.
		if (churn == null) {
			filteredFindings.applyFilter(findings -> false);
			return;
		}

		HashSet<String> addedFindingIds = new HashSet<>(
				CollectionUtils.map(churn.getAddedFindings(), TrackedFinding::getId));
		filteredFindings.applyFilter(finding -> addedFindingIds.contains(finding.getId()));
	}

	private boolean isUploadForBlacklistingEvent() {
		return !StringUtils.isEmpty(findingBlacklistEventString);
	}

	private ReviewInput createReviewInputForBlacklisting(RepositoryLogEntryAggregate logEntryForLastCommit,
			String linkToDeltaPerspective, EGerritReviewVote gerritVote) throws StorageException {
		FindingBlacklistEvent findingBlacklistEvent = FindingBlacklistEvent.fromString(findingBlacklistEventString);
		String blacklistedFindingId = findingBlacklistEvent.getFindingId();
		TrackedFinding blackListedFinding = trackedFindingsByIdIndex.getFinding(blacklistedFindingId);
		// The blacklisted finding must be present in the current tracked findings index. Otherwise
		// no comment could be anchored, so the upload fails.
		if (blackListedFinding == null) {
			throw new StorageException("Could not retrieve finding " + blacklistedFindingId);
		}

		FindingBlacklistInfo blacklistInfo = findingBlacklistEvent.getBlacklistInfo().orElse(null);
		String blackListingEventMessage = findingBlacklistEvent.getCommitMessage();

		CommentInput blackListComment = createBlacklistingComment(blackListedFinding, blacklistInfo,
				blackListingEventMessage);

		String blackListMessage = formatGerritMessage(StringUtils.emptyIfNull(logEntryForLastCommit.getMessage()),
				/* Don't include the specification item diff for blacklisting uploads */
				null, /* don't include test gap unless tests have changed */
				null, " (" + blackListingEventMessage + formatBlacklistInfo(blacklistInfo) + ")", linkToDeltaPerspective,
				/*
				 * don't show comments .. unless you unblacklist and then the usual rules apply
				 */
				false, -1);

		return new ReviewInput(reviewLabel, gerritVote, Collections.singleton(blackListComment), blackListMessage,
				Collections.emptyList());
	}

	/**
	 * Filters all findings added during the commits represented in the given
	 * {@link CommitDescriptor} list.
	 *
	 * @param commitsOnBranch the list of commits to consider.
	 * @param changedFiles    the files changed by this change.
	 * @return the filtered findings.
	 */
	private FilteredFindings filterFindings(List<CommitDescriptor> commitsOnBranch, Set<String> changedFiles)
			throws StorageException {
		List<TrackedFinding> findingsAddedOnBranch = getFindingsAddedInCommits(commitsOnBranch);

		// Removes any tracked findings that applies to files not actually affected by this change.
		findingsAddedOnBranch.removeIf(finding -> {
			// Uniform paths are compared against the Gerrit file names as plain strings, so
			// findings count only when the paths match exactly.
			if (!changedFiles.contains(finding.getLocation().getUniformPath())) {
				LOGGER.warn("Wanted to vote for finding '{}' in file '{}' but that file was not actually changed in {}",
						finding.getId(), finding.getLocation().getUniformPath(), schedulingCommit.toString());
				return true;
			}
			return false;
		});

		// Drops findings in files that a later commit on the branch deleted or moved away.
		Set<UniformPath> existingPaths = calculateFilesInPatchset(commitsOnBranch);
		findingsAddedOnBranch.removeIf(finding -> !existingPaths
				.contains(UniformPathCompatibilityUtil.convert(finding.getLocation().getUniformPath())));

		FilteredFindings filteredFindings = new FilteredFindings(findingsAddedOnBranch,
				gerritConfigurationParameters);

		filteredFindings
				.applyFilter(finding -> includeExcludePatterns.isIncluded(finding.getLocation().getUniformPath()));

		// An error while reading blacklist entries is logged and treated as an empty set, so
		// voting still goes ahead without that filter.
		Collection<String> blacklistedIds = getBlacklistedIds();
		filteredFindings.applyFilter(finding -> !blacklistedIds.contains(finding.getId()));

		return filteredFindings;
	}

	/**
	 * @param commitsOnBranch the list of commits to consider.
	 * @return the set of files active in the given patchset.
	 */
	private Set<UniformPath> calculateFilesInPatchset(List<CommitDescriptor> commitsOnBranch) throws StorageException {
		ExistingPaths existingPaths = new ExistingPaths();
		for (var commit : commitsOnBranch) {
			var entries = indexes.repositoryLogFileIndex.getEntriesByCommitAndEntryTypes(commit,
					EnumSet.of(UniformPath.EType.CODE));

			ElementHistoryIndex historyIndex = indexes.openElementHistoryIndex(commit);
			RepositoryLogFileUtils.augmentWithHistoryInformation(entries, historyIndex)
					.forEach(existingPaths::handleEntry);
		}
		return existingPaths.set;
	}

	/**
	 * Keeps track of file modifications to determine the current state of an entity
	 * after a commit.
	 */
	private static class ExistingPaths {
		private final Set<UniformPath> set = new HashSet<>();

		/**
		 * Entries must arrive in commit order. A MOVE removes the origin path and adds the new
		 * one, so for example a file moved from a to b leaves only b. Change types not listed here
		 * are ignored.
		 */
		private void handleEntry(RepositoryLogFileHistoryEntry historyEntry) {
			switch (historyEntry.getChangeType()) {
				case DELETE -> set.remove(historyEntry.getUniformPath());
				case MOVE -> {
					set.remove(UniformPathCompatibilityUtil.convert(historyEntry.getOriginPath()));
					set.add(historyEntry.getUniformPath());
				}
				case ADD, EDIT, COPY -> set.add(historyEntry.getUniformPath());
				default -> {}
				/*  no op */
			}
		}
	}

	private Integer calculateNumberOfAffectedSpecItems(MergeBaseInfo mergeBase) throws StorageException {
		Integer numberOfAffectedSpecItems = null;
		if (VotingConnectorUtils.projectHasRequirementsConnector(indexes.metaIndex, LOGGER)
				&& indexes.getProjectStorageSystem() != null) {
			numberOfAffectedSpecItems = VotingConnectorUtils
					.determineImpactedSpecItemDelta(mergeBase, schedulingCommit, gerritRepositoryConnectorId,
							indexes.getProjectStorageSystem(), indexes.getGlobalStorageSystem(),
							indexes.getParallelTaskExecutor())
					.size();
		}
		return numberOfAffectedSpecItems;
	}

	private MergeRequestTestGapInfo calculateTestGapInfo(MergeRequest mergeRequest, MergeBaseInfo mergeBase)
			throws StorageException {
		MergeRequestTestGapInfo testGapInfo = null;
		if (includeTestGapInformation && indexes.getProjectStorageSystem() != null) {
			try {
				testGapInfo = TgaRequestUtils.calculateTestGapsForMergeRequest(schedulingCommit,
						mergeRequest.identifier, mergeBase, indexLayer, projectId);
			} catch (BranchPointNotFoundException e) {
				LOGGER.warn("Could not calculate test gaps.", e);
			}
		}
		return testGapInfo;
	}

	/**
	 * A list of findings on a branch which need to be filtered during voting based
	 * on the configured filtering options, finding categorization and other
	 * properties of the findings themselves. The filtering process is needed to
	 * avoid posting too much or irrelevant information to Gerrit.
	 */
	static class FilteredFindings {

		private final List<TrackedFinding> findingsAddedOnBranch;

		/**
		 * A set of findings added on the branch. Typically, the findings are filtered
		 * further when deciding whether to vote positively or negatively.
		 */
		private final ListMap<ETrafficLightColor, TrackedFinding> findingsRelevantForVotes;

		/**
		 * A set of findings added on the branch. The findings are filtered further when
		 * creating review comments to be shown inline in Gerrit.
		 */
		private final List<TrackedFinding> findingsRelevantForComments;

		/** Constructs and initializes the filtered list of findings. */
		private FilteredFindings(List<TrackedFinding> findingsAddedOnBranch,
								 GerritConfigurationParameters gerritConfigurationParameters) {
			this.findingsAddedOnBranch = findingsAddedOnBranch;
			this.findingsRelevantForComments = calculateFindingsRelevantForComments(findingsAddedOnBranch,
					gerritConfigurationParameters.isIgnoreYellowFindingsForCommentsEnabled);
			this.findingsRelevantForVotes = categorizeFindings(findingsAddedOnBranch);
		}

		/**
		 * Tries to categorize a given finding. We can't guarantee that the finding is
		 * yellow or red by only looking at the category, because assessments are
		 * optional. In that case we will use the overall assessment as the best
		 * effort approximation.
		 */
		private static ListMap<ETrafficLightColor, TrackedFinding> categorizeFindings(
				List<TrackedFinding> findingsAddedOnBranch) {
			// Groups by each finding's own assessment, so the red/yellow split used for voting
			// depends on that assessment.
			return findingsAddedOnBranch.stream().collect(ListMapCollector.groupingBy(DetachedFinding::getAssessment));
		}

		/**
		 * @return an list of findings whose are used as a base (They may be further
		 * filtered), based on the traffic actually configured for displaying or ignoring
		 * traffic lights.
		 */
		private static List<TrackedFinding> calculateFindingsRelevantForComments(List<TrackedFinding> findings,
																				 boolean ignoreYellow) {
			return findings.stream()
					.filter(finding -> !ignoreYellow || finding.getAssessment() == ETrafficLightColor.RED)
					.collect(Collectors.toList());
		}

		/**
		 * Applies the provided filter predicate to the findings that the vote is based
		 * on and the list of comments that will be shown in Gerrit.
		 */
		private void applyFilter(Predicate<TrackedFinding> filterPredicate) {
			// Both views are filtered with the same predicate so that votes and comments stay
			// consistent.
			findingsRelevantForVotes.removeIf(finding -> !filterPredicate.test(finding));
			findingsRelevantForComments.removeIf(finding -> !filterPredicate.test(finding));
		}

		private boolean hasNoFindingsForVoting() {
			return findingsRelevantForVotes.getValues().isEmpty();
		}

		private boolean hasNoRedFindingsForVoting() {
			return findingsRelevantForVotes.getCollectionOrEmpty(ETrafficLightColor.RED).isEmpty();
		}
	}

	/**
	 * Creates the line comments for the findings, unless the comment limit is
	 * exceeded or detailed line comments are disabled.
	 */
	private Collection<RobotCommentInput> createComments(boolean exceedsFindingsCommentLimit,
														 List<RepositoryPathMapper.RepositoryReviewComment> findingsReviewComments) {
		List<RobotCommentInput> allComments = new ArrayList<>();

		// Line comments are posted only when the limit is not exceeded and detailed line comments
		// are enabled. Otherwise the list stays empty.
		if (!exceedsFindingsCommentLimit && gerritConfigurationParameters.isDetailedLineCommentsEnabled) {
			allComments.addAll(CollectionUtils.map(findingsReviewComments,
					comment -> new RobotCommentInput(comment, schedulingCommit.toString())));
		}

		return allComments;
	}

	/**
	 * Creates a {@link String} that is shown as the Gerrit summary message.
	 *
	 * @param commitMessage     the commit of the change to review.
	 * @param affectedSpecItems the number of affected specification items.
	 * @param testGapStates     the test gap states of the changed methods. Set this
	 *                          to {@code null} to reduce the amount of information
	 *                          in the message.
	 * @param updateReason      the reason why a new message is being posted. Useful
	 *                          to add additional details to the upload message, e.g.
	 *                          new external blacklist entries. Omit to not include
	 *                          any reason at all.
	 * @param linkToDeltaPerspective the link to the base commit delta perspective
	 *
	 * @param exceedsCommentLimit   if true, a warning that the findings comment limit is exceeded is added
	 * @param numberOfFindings	number of findings with which the commit is graded on		
	 */
	@VisibleForTesting
	public static String formatGerritMessage(String commitMessage, @Nullable Integer affectedSpecItems,
											 @Nullable CounterSet<ETestGapState> testGapStates, String updateReason,
											 String linkToDeltaPerspective, boolean exceedsCommentLimit, int numberOfFindings) {
		// Everything from the first blank line on is removed, and the result is truncated to 100
		// characters with three dots.
		String commitTitle = commitMessage.replaceAll("\\n\\n.*", "").trim();
		commitTitle = StringUtils.truncateWithThreeDots(commitTitle, MAX_LENGTH_OF_COMMIT_MESSAGE_IN_REVIEW_COMMENT);

		StringBuilder builder = new StringBuilder();
		builder.append("Melnevo Review for Commit: \"").append(commitTitle).append("\"").append(updateReason)
				.append("\n\n");

		if (affectedSpecItems != null) {
			// A count of 0 or 1 uses "item". Only counts above 1 use "items".
			String itemOrItems = affectedSpecItems > 1 ? "items" : "item";
			builder.append("* ").append(affectedSpecItems).append(" affected specification ").append(itemOrItems)
					.append("\n");
		}
		if (testGapStates != null) {
			builder.append(TgaAggregationUtils.getTestGapsFormatted(testGapStates));
			builder.append("\n");
		}

		if(exceedsCommentLimit)
		{
			builder.append(String.format(FINDING_LINE_COMMENT_LIMIT_WARNING, numberOfFindings)).append("\n");
		}
		
		builder.append("* see ").append(linkToDeltaPerspective).append(" for findings and details");

		return builder.toString();
	}

	/** Returns all commits on the branch that's being reviewed */
	private List<CommitDescriptor> getCommitsOnReviewedBranch() throws StorageException {
		String branchName = schedulingCommit.getBranchName();
		List<CommitDescriptor> commitsOnBranch = indexes.commitDescriptorIndex
				.getAllCommitsOnBranchBetweenInclusive(new CommitDescriptor(branchName, 0), schedulingCommit);
		CollectionUtils.sort(commitsOnBranch);
		return commitsOnBranch;
	}

	/**
	 * Evaluates the new and remaining findings to determine whether the review vote
	 * should be positive or negative.
	 */
	private EGerritReviewVote evaluateFindings(FilteredFindings filteredFindings) {
		// Disabled voting always yields NO_SCORE, even when findings exist.
		if (!gerritConfigurationParameters.isVotingEnabled) {
			return EGerritReviewVote.NO_SCORE;
		}
		if (filteredFindings.hasNoFindingsForVoting()) {
			return EGerritReviewVote.RECOMMEND;
		}
		// Yellow-only findings give NO_SCORE, not RECOMMEND, when yellow is ignored for votes.
		// Otherwise they lead to DISLIKE.
		if (filteredFindings.hasNoRedFindingsForVoting() && gerritConfigurationParameters.isIgnoreYellowFindingsForVotesEnabled) {
			return EGerritReviewVote.NO_SCORE;
		}
		return EGerritReviewVote.DISLIKE;
	}

	/**
	 * Extracts all added {@link TrackedFinding}s from the given commit descriptors,
	 * considering new and remove findings.
	 */
	private List<TrackedFinding> getFindingsAddedInCommits(List<CommitDescriptor> commitsForBranch)
			throws StorageException {
		List<FindingChurnList> findingChurns = indexes.findingChurnListIndex.getEntries(commitsForBranch);
		return aggregateFindings(findingChurns);
	}

	private String createMergeRequestDetailsLink(GerritVotingInput.WithDelta votingInput) {
		return linkProvider.createMergeRequestDetailsLink(votingInput.mergeRequest.identifier);
	}

	/**
	 * Aggregates the added findings of the given churn lists, dropping findings
	 * that were removed again.
	 */
	private List<TrackedFinding> aggregateFindings(List<FindingChurnList> findingChurns) throws StorageException {
		// Walks the churn lists in commit order, so a finding added and later removed on the
		// branch drops out, and one removed and later re-added is kept. Null churn entries,
		// meaning commits without churn data, are skipped.
		Set<String> findingIds = new HashSet<>();
		for (FindingChurnList findingChurn : CollectionUtils.filterNullEntries(findingChurns)) {
			findingChurn.getAddedFindings().forEach(addedFinding -> findingIds.add(addedFinding.getId()));
			findingChurn.getRemovedFindings().forEach(removedFinding -> findingIds.remove(removedFinding.getId()));
		}
		// The same list instance is passed to both index lookups so that the results line up
		// position by position in updateBirthCommits.
		List<String> orderedFindingIds = new ArrayList<>(findingIds);
		List<TrackedFinding> findings = trackedFindingsByIdIndex.getFindings(orderedFindingIds);
		if (trackedFindingsByIdIndexForPreviouslyVotedPatchSet == null) {
			return findings;
		}
		List<TrackedFinding> previouslyCommentedFindings = trackedFindingsByIdIndexForPreviouslyVotedPatchSet
				.getFindings(orderedFindingIds);
		return updateBirthCommits(previouslyCommentedFindings, findings);
	}

	private static List<TrackedFinding> updateBirthCommits(List<TrackedFinding> previouslyCommentedFindings,
			List<TrackedFinding> findings) {
		List<TrackedFinding> updatedFindings = new ArrayList<>(findings.size());
		// Pairs the two lists by position, which holds because both lookups use the same
		// orderedFindingIds list; a null old entry means the finding was not known for the
		// previously voted patch set.
		CollectionUtils.forEach(previouslyCommentedFindings, findings, (oldFinding, newFinding) -> {
			if (oldFinding == null) {
				// if finding is not found in previously commented index entry then it is a new
				// finding, hence its birth commit remains unchanged
				updatedFindings.add(newFinding);
				return;
			}
			// Keeps the birth commit from the earlier patch set so that a finding carried over
			// between patch sets is not treated as newly born.
			TrackedFinding trackedFinding = TrackedFinding.Builder.from(newFinding)
					.withBirthCommit(oldFinding.getBirthCommit()).build();
			updatedFindings.add(trackedFinding);
		});
		return updatedFindings;
	}

	/**
	 * @return the set of IDs of findings for which an assessment are created on
	 * Melnevo.
	 */
	private Set<String> getBlacklistedIds() {
		if (indexes.findingBlacklistIndex == null) {
			return Collections.emptySet();
		}
		try {
			return indexes.findingBlacklistIndex.getAllBlacklistInfos().keySet();
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve flagged findings", e);
		}
		return Collections.emptySet();
	}

}
