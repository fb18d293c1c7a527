/*
 * Decides whether a merge request may get test gap line comments, a coverage badge, or votes on
 * test gaps or test coverage. Each public check builds an ordered stream of requirements, each a
 * predicate paired with the result to report if it fails. It passes the stream to
 * checkRequirements, which stops at the first failing predicate and returns that result, or
 * SUCCESS. Predicates that read storage go through memoized suppliers built in the constructor, so
 * repeated checks on one instance reuse the opened indexes.
 */
package com.melnevo.index.repository.git.common;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.BiPredicateWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Checks whether various requirements for posting test gap line comments, test coverage badge or voting on test
 * gaps/test coverage are fulfilled.
 */
public class TestingIntegrationRequirementsChecker {

	/**
	 * Logs, at INTERACTION level, which action was skipped, for which commit, and why.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * When null, no external upload condition applies and waitingForExternalUploads always returns
	 * false.
	 */
	@Nullable
	private final ExternalUploadsVotingCondition externalUploadsVotingCondition;

	// since we only want to perform costly operations required for testing if we actually need them, we initialize
	// those on-demand (i.e. only when right before they would be used the first time)
	private final SupplierWithException<ExternalResultsPartitionLastUpdateIndex, StorageException> externalResultsPartitionLastUpdateIndex;
	private final SupplierWithException<LineCoverageIndex, StorageException> lineCoverageIndex;
	/**
	 * Branching layer over the token element index's "content"; coveragePartitionHasBeenUpdated
	 * uses it to find the newest code commit at or before a given commit.
	 */
	private final SupplierWithException<IBranchingLayer, StorageException> tokenElementBranchingLayer;
	/**
	 * Unlike the two project indexes above, this index is opened with a null history access
	 * option, not pinned to the branch head.
	 */
	private final SupplierWithException<ExternalAnalysisPartitionIndex, StorageException> externalAnalysisPartitionIndex;

	/**
	 * Only wires up the suppliers; no storage is read here, so a failure to open an index shows up
	 * as a StorageException from whichever check first needs it.
	 */
	public TestingIntegrationRequirementsChecker(ProjectStorageSystem projectStorage,
			CommitDescriptor schedulingCommit, @Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition) {
		this.externalUploadsVotingCondition = externalUploadsVotingCondition;
		// Pins the last-update and line coverage indexes to the head of the scheduling commit's
		// branch.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readHead(schedulingCommit.getBranchName());
		externalResultsPartitionLastUpdateIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class,
						historyAccessOption));
		lineCoverageIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(LineCoverageIndex.class, historyAccessOption));
		tokenElementBranchingLayer = SupplierWithException
				.memoize(() -> projectStorage.openBranchingLayer("content", TokenElementIndex.class));
		externalAnalysisPartitionIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(ExternalAnalysisPartitionIndex.class, null));
	}

	/**
	 * Checks whether we should annotate the merge request with test gap line comments.
	 *
	 * @return the result of the first requirement that is not met, {@link ETestingIntegrationRequirementsCheckerResult#SUCCESS} otherwise
	 */
	public ETestingIntegrationRequirementsCheckerResult checkLineCommentsRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return checkRequirements(schedulingParameters, input, getTestGapLineCommentsRequirements(), "Skipping adding test gap line comments");
	}

	/**
	 * Checks the coverage badge toggle first, then the common requirements.
	 */
	public ETestingIntegrationRequirementsCheckerResult checkTestCoverageBadgeRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return checkRequirements(schedulingParameters, input, getTestCoverageBadgeRequirements(),
				"Skipping adding test coverage badge");
	}
	/**
	 * Putting the badge toggle before the common requirements means a disabled badge is reported
	 * as TEST_COVERAGE_BADGE_DISABLED without evaluating any storage-backed predicate.
	 */
	private Stream<TestingIntegrationRequirement> getTestCoverageBadgeRequirements() {
		return Stream.concat(Stream.of(
				new TestingIntegrationRequirement(
						((schedulingParameters, input) -> CcpIntegrationFeatureEnablements
								.isCoverageBadgeEnabled(schedulingParameters.connector())),
						ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_BADGE_DISABLED)
		), getCommonRequirements());
	}

	/**
	 * Runs the test gap voting chain built by getTestGapVotingRequirements.
	 */
	public ETestingIntegrationRequirementsCheckerResult checkTestGapVotingRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return checkRequirements(schedulingParameters, input, getTestGapVotingRequirements(), "Skipping voting on test gaps");
	}

	/**
	 * Runs the voting toggle first, then the common requirements.
	 */
	public ETestingIntegrationRequirementsCheckerResult checkTestCoverageVotingRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return checkRequirements(schedulingParameters, input, getTestCoverageVotingRequirements(),
				"Skipping voting on test coverage");
	}

	/**
	 * Runs only the shared requirements, with no feature toggles, so the first failing data or
	 * build condition is reported.
	 */
	@VisibleForTesting
	ETestingIntegrationRequirementsCheckerResult checkCommonRequirements(CommitVotingTriggerBase.SchedulingParameters schedulingParameters,
																		 MergeRequestAnnotationInput input) throws StorageException {
		return checkRequirements(schedulingParameters, input, getCommonRequirements(), "Missing external data");
	}

	/**
	 * Evaluates requirements in stream order and returns the resultIfNotFulfilled of the first
	 * predicate that returns false. A StorageException from a predicate propagates to the caller
	 * instead of counting as a failed requirement.
	 */
	private static ETestingIntegrationRequirementsCheckerResult checkRequirements(CommitVotingTriggerBase.SchedulingParameters schedulingParameters,
																				  MergeRequestAnnotationInput input,
																				  Stream<TestingIntegrationRequirement> requirementsToCheckStream,
																				  String messageStart) throws StorageException {
		// Wrapping the stream's iterator as an Iterable lets a plain for-each loop call predicates
		// that throw the checked StorageException, which Stream.forEach or anyMatch lambdas could
		// not rethrow; the Iterable can be iterated only once.
		Iterable<TestingIntegrationRequirement> requirementsToCheck = requirementsToCheckStream::iterator;
		for (TestingIntegrationRequirement requirement : requirementsToCheck) {
			// Because evaluation stops here, later predicates never run, and the indexes they
			// would open are never requested.
			if (!requirement.checkerFunction().test(schedulingParameters, input)) {
				ETestingIntegrationRequirementsCheckerResult failedCheckResult = requirement.resultIfNotFulfilled();
				LOGGER.info(LoggingUtils.INTERACTION, "{} for commit {}: {}", messageStart,
						schedulingParameters.schedulingCommit(), failedCheckResult.getFailureReason());
				return failedCheckResult;
			}
		}

		// Also the result for an empty requirement stream.
		return ETestingIntegrationRequirementsCheckerResult.SUCCESS;
	}

	/**
	 * Shared by every public check. In order: build complete, project has coverage partitions,
	 * coverage updated since the latest code commit, no external uploads pending. Protected so a
	 * subclass can change the shared set.
	 */
	protected Stream<TestingIntegrationRequirement> getCommonRequirements() {
		return Stream.of(new TestingIntegrationRequirement((schedulingParameters, input) -> !input.isBuildIncomplete(),
						ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE),

				new TestingIntegrationRequirement(
						(schedulingParameters, input) -> projectHasTestCoveragePartitions(),
						ETestingIntegrationRequirementsCheckerResult.NO_TEST_COVERAGE),

				new TestingIntegrationRequirement((schedulingParameters, input) -> coveragePartitionHasBeenUpdated(schedulingParameters.schedulingCommit()),
						ETestingIntegrationRequirementsCheckerResult.OUTDATED_TEST_COVERAGE),

				new TestingIntegrationRequirement(
						(schedulingParameters, input) -> !waitingForExternalUploads(schedulingParameters),
						ETestingIntegrationRequirementsCheckerResult.WAITING_EXTERNAL_UPLOADS));
	}

	/**
	 * Adds a test gap data check after the common requirements; a null testGapInfo is reported as
	 * ERROR_CALCULATING_TGA_DATA.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapRequirements() {
		return Stream.concat(getCommonRequirements(),
				Stream.of(new TestingIntegrationRequirement(((schedulingParameters, input) -> input.testGapInfo != null),
						ETestingIntegrationRequirementsCheckerResult.ERROR_CALCULATING_TGA_DATA)));
	}

	/**
	 * Order: test gap integration enabled, then common requirements, then test gap data present,
	 * and last any test gap comment option enabled.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapLineCommentsRequirements() {
		return Stream.concat(Stream.of(new TestingIntegrationRequirement(
						(schedulingParameters, input) -> CcpIntegrationFeatureEnablements
								.isTestGapIntegrationEnabled(schedulingParameters.connector()),
						ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED)),
				Stream.concat(getTestGapRequirements(),
						Stream.of(new TestingIntegrationRequirement(
								(schedulingParameters, input) -> CcpIntegrationFeatureEnablements
										.isAnyTestGapCommentOptionEnabled(schedulingParameters.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED))));
	}

	/**
	 * Order: integration enabled, the build-incomplete condition below, voting for test gaps
	 * enabled, then the common and test gap data requirements. The condition below fails only when
	 * comment options are enabled, the build is incomplete, testGapInfo is non-null and its
	 * changed methods are non-empty.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapVotingRequirements() {
		return Stream.concat(Stream.of(
						new TestingIntegrationRequirement(
								(schedulingParameters, input) -> CcpIntegrationFeatureEnablements
										.isTestGapIntegrationEnabled(schedulingParameters.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED),
						/* When test gap line comments are enabled and there are changed methods, the build is
						 * allowed to be incomplete. */
						new TestingIntegrationRequirement(
								(schedulingParameters,
								 input) -> !CcpIntegrationFeatureEnablements.isAnyTestGapCommentOptionEnabled(schedulingParameters.connector())
										|| !input.isBuildIncomplete() || input.testGapInfo == null
										|| input.testGapInfo.allChangedMethods().isEmpty(),
								ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE),
						new TestingIntegrationRequirement(
								(schedulingParameters, input) -> CcpIntegrationFeatureEnablements
										.isVotingForTestGapsEnabled(schedulingParameters.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED)),
				getTestGapRequirements());
	}

	/**
	 * Voting toggle first, then the common requirements.
	 */
	private Stream<TestingIntegrationRequirement> getTestCoverageVotingRequirements() {
		return Stream.concat(Stream.of(
						new TestingIntegrationRequirement(
								(schedulingParameters,
								 input) -> CcpIntegrationFeatureEnablements
										.isVotingForTestCoverageEnabled(schedulingParameters.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_VOTING_DISABLED)),
				getCommonRequirements());
	}

	/**
	 * True only when a condition was supplied and it is not fulfilled for the scheduling
	 * parameters' connector.
	 */
	@VisibleForTesting
	public boolean waitingForExternalUploads(CommitVotingTriggerBase.SchedulingParameters schedulingParameters) throws StorageException {
		return externalUploadsVotingCondition != null && !externalUploadsVotingCondition.isFulfilledFor(schedulingParameters.connector());
	}

	@VisibleForTesting
	public boolean projectHasTestCoveragePartitions() throws StorageException {
		// Opens the external analysis partition index on first use and requires at least one
		// coverage partition in it.
		return !externalAnalysisPartitionIndex.get().getCoveragePartitions().isEmpty();
	}

	@VisibleForTesting
	public boolean coveragePartitionHasBeenUpdated(CommitDescriptor commit) throws StorageException {
		// The newest code commit at or before the given commit is the reference point; without
		// one, coverage counts as not updated.
		Optional<CommitDescriptor> latestCodeCommit = tokenElementBranchingLayer.get().getNewestCommitBeforeOrAt(commit);
		if (latestCodeCommit.isEmpty()) {
			return false;
		}

		// With no line coverage partitions there is nothing to compare, so the result is false.
		List<String> testCoveragePartitions = lineCoverageIndex.get().getPartitions();
		if (testCoveragePartitions.isEmpty()) {
			return false;
		}

		// Null entries mean no recorded update and are skipped in the loop below.
		List<@Nullable CommitDescriptor> testCoveragePartitionsLastUpdate = externalResultsPartitionLastUpdateIndex
				.get().getLastUpdatedCommits(testCoveragePartitions);
		for (CommitDescriptor lastUpdate : testCoveragePartitionsLastUpdate) {
			// Any single partition updated at or after the code commit suffices, and equal
			// timestamps count. Example: code commit at 1000, partitions last updated at 900 and
			// 1000 gives true; 900 and null gives false.
			if (lastUpdate != null && lastUpdate.getTimestamp() >= latestCodeCommit.get().getTimestamp()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Pairs a predicate over scheduling parameters and merge request input with the result to
	 * return when that predicate yields false.
	 */
	protected record TestingIntegrationRequirement(
			BiPredicateWithException<CommitVotingTriggerBase.SchedulingParameters, MergeRequestAnnotationInput, StorageException> checkerFunction,
			ETestingIntegrationRequirementsCheckerResult resultIfNotFulfilled) {
	}

	/**
	 * Outcome of a requirement check. Every non-success constant carries a long and a short
	 * failure reason; SUCCESS is the only constant with requirementsFulfilled set to true.
	 */
	public enum ETestingIntegrationRequirementsCheckerResult {

		BUILD_INCOMPLETE(false, "Melnevo is waiting for the pull request's build pipeline.",
				"Waiting for build pipeline"),
		NO_TEST_COVERAGE(false, "Test coverage information is not available for this project.",
				"No test coverage available"),
		ERROR_CALCULATING_TGA_DATA(
				false, "Test coverage information could not be calculated due to an error.",
				"Error during test gap calculation"),
		OUTDATED_TEST_COVERAGE(
				false, "Test coverage partitions have not been updated for the latest commit in this pull request.",
				"No test coverage for the latest commit available"),
		WAITING_EXTERNAL_UPLOADS(false, "There are required external upload partitions that have not been updated yet.",
				"Waiting for external uploads"),
		TEST_GAP_INTEGRATION_DISABLED(
				false, "Test gap integration is disabled.", "Test gap integration disabled"),
		TEST_COVERAGE_BADGE_DISABLED(false, "Coverage badge is disabled.", "Coverage badge is disabled."),
		TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED(false,
				"Posting of test gap line comments is not enabled.", "Test gap comments disabled"),
		TEST_GAP_VOTING_DISABLED(
				false, "Voting for test gaps is disabled.", "Test gap voting disabled"),
		TEST_COVERAGE_VOTING_DISABLED(false,
				"Voting for test coverage is disabled.", "Test coverage voting disabled"),
		/**
		 * Empty reasons are allowed here because the constructor checks reasons only when
		 * requirementsFulfilled is false.
		 */
		SUCCESS(true, "", "");

		private final String failureReason;
		private final String shortFailureReason;


		private final boolean requirementsFulfilled;

		/**
		 * A failing constant with a null or empty reason makes Preconditions.checkArgument throw
		 * IllegalArgumentException when the enum class is initialized.
		 */
		ETestingIntegrationRequirementsCheckerResult(boolean requirementsFulfilled, String failureReason,
													 String shortFailureReason) {
			if (!requirementsFulfilled) {
				Preconditions.checkArgument(failureReason != null && !failureReason.isEmpty(),
						"Parameter %s should not be null or empty if %s is false.", "failureReason",
						"requirementsFulfilled");
				Preconditions.checkArgument(shortFailureReason != null && !shortFailureReason.isEmpty(),
						"Parameter %s should not be null or empty if %s is false.", "shortFailureReason",
						"requirementsFulfilled");
			}
			this.requirementsFulfilled = requirementsFulfilled;
			this.failureReason = failureReason;
			this.shortFailureReason = shortFailureReason;
		}

		/**
		 * Long reason; checkRequirements writes it to the log when a requirement fails.
		 */
		public String getFailureReason() {
			return failureReason;
		}


		/**
		 * Brief form of the failure reason; empty for SUCCESS.
		 */
		public String getShortFailureReason() {
			return shortFailureReason;
		}

		/**
		 * True only for SUCCESS.
		 */
		public boolean isRequirementsFulfilled() {
			return requirementsFulfilled;
		}
	}
}
