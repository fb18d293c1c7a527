/*
 * Decides whether a merge request integration (test gap line comments, test gap voting or test
 * coverage voting) may run for a scheduling commit, by evaluating an ordered chain of requirements
 * and returning the result tied to the first one that fails, or SUCCESS when none fails. Each
 * public check builds a stream of requirement records: trigger-specific feature checks come first,
 * then the common build, coverage, freshness and upload checks. checkRequirements walks that
 * stream lazily and stops at the first failure, so later checks, including storage reads, never
 * run after a failure. Storage indexes are opened inside supplier lambdas, so nothing is opened
 * when the checker is constructed.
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
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.BiPredicateWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Helper class to check if all the preconditions are met to perform a specific integration.<br/>
 * - If a requirement is not met, the result of the first failing requirement is returned. <br/>
 * - If all the requirements are fulfilled, {@link ETestingIntegrationRequirementsCheckerResult#SUCCESS} is returned.
 */
public class TestingIntegrationRequirementsChecker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Each supplier below wraps a lambda over projectStorage and is only opened when a requirement
	 * first calls get().
	 */
	private final SupplierWithException<ExternalResultsPartitionLastUpdateIndex, StorageException> externalResultsPartitionLastUpdateIndex;
	private final SupplierWithException<LineCoverageIndex, StorageException> lineCoverageIndex;
	private final SupplierWithException<IBranchingLayer, StorageException> tokenElementBranchingLayer;
	private final ExternalUploadsVotingCondition externalUploadsVotingCondition;
	private final SupplierWithException<ExternalAnalysisPartitionIndex, StorageException> externalAnalysisPartitionIndex;

	/**
	 * @param externalUploadsVotingCondition May be null, in order to not restrict voting until uploads finished.
	 */
	public TestingIntegrationRequirementsChecker(ProjectStorageSystem projectStorage,
												 CommitDescriptor schedulingCommit,
												 @Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition) {
		// Kept as given; a null condition makes waitingForExternalUploads return false, so it
		// never blocks a check.
		this.externalUploadsVotingCondition = externalUploadsVotingCondition;

		// Reads the head of the scheduling commit's branch rather than the commit itself; only the
		// last-update and line coverage indexes use this option.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHead(schedulingCommit.getBranchName());
		externalResultsPartitionLastUpdateIndex = SupplierWithException.memoize(() -> projectStorage
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption));
		lineCoverageIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(LineCoverageIndex.class, historyAccessOption));

		// The branching layer is not bound to a branch here; coveragePartitionHasBeenUpdated
		// passes the branch and timestamp on each query.
		tokenElementBranchingLayer = SupplierWithException.memoize(
				() -> projectStorage.openBranchingLayer("content",
						TokenElementIndex.class));

		// Opened with a null history option, unlike the two branch-head indexes above.
		externalAnalysisPartitionIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(ExternalAnalysisPartitionIndex.class, null));
	}

	/**
	 * Checks if all the requirements for the test gap line comment trigger pass.
	 */
	public ETestingIntegrationRequirementsCheckerResult checkLineCommentsRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input)
			throws StorageException {
		// Chain order: test gap integration enabled, common requirements, test gap data present,
		// then at least one comment option enabled.
		return checkRequirements(schedulingParameters, input, getTestGapLineCommentsRequirements(),
				"Skipping adding test gap line comments");
	}

	/**
	 * Checks if all the requirements for the test gap voting trigger pass.
	 */
	public ETestingIntegrationRequirementsCheckerResult checkTestGapVotingRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input)
			throws StorageException {
		return checkRequirements(schedulingParameters, input, getTestGapVotingRequirements(),
				"Skipping voting on test gaps");
	}

	/**
	 * Checks if all the requirements for the test coverage voting trigger pass.
	 */
	public ETestingIntegrationRequirementsCheckerResult checkTestCoverageVotingRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input)
			throws StorageException {
		return checkRequirements(schedulingParameters, input, getTestCoverageVotingRequirements(),
				"Skipping voting on test coverage");
	}

	/**
	 * Checks the requirements that are common across all potential voting integrations.
	 */
	@VisibleForTesting
	ETestingIntegrationRequirementsCheckerResult checkCommonRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input)
			throws StorageException {
		// The message prefix only affects the log line written on failure, not the returned
		// result.
		return checkRequirements(schedulingParameters, input, getCommonRequirements(), "Missing external data");
	}

	private static ETestingIntegrationRequirementsCheckerResult checkRequirements(
			CommitVotingTriggerBase.SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input,
			Stream<TestingIntegrationRequirement> requirementsToCheckStream, String messageStart)
			throws StorageException {
		// Adapting the stream's iterator as an Iterable lets the for-each consume it lazily, so
		// requirements after the first failure are never built or tested; the Iterable must not be
		// iterated twice because a stream supports one traversal.
		Iterable<TestingIntegrationRequirement> requirementsToCheck = requirementsToCheckStream::iterator;

		for (TestingIntegrationRequirement requirement : requirementsToCheck) {
			// A StorageException thrown by a checker propagates out of this method, so no result
			// is returned in that case.
			if (!requirement.checkerFunction.test(schedulingParameters, input)) {
				ETestingIntegrationRequirementsCheckerResult failedCheckResult = requirement.resultIfNotFulfilled;
				// For example, a disabled test gap integration logs "Skipping voting on test gaps
				// for commit <commit>: Test gap integration is disabled."
				LOGGER.info(LoggingUtils.INTERACTION, "{} for commit {}: {}", messageStart,
						schedulingParameters.schedulingCommit(), failedCheckResult.getFailureReason());
				return failedCheckResult;
			}
		}
		// Also reached for an empty requirement stream, which yields SUCCESS.
		return ETestingIntegrationRequirementsCheckerResult.SUCCESS;
	}

	/**
	 * Protected so subclasses can replace the shared chain; the in-memory build flag is tested
	 * before the storage-backed coverage checks, so an incomplete build avoids those reads.
	 */
	protected Stream<TestingIntegrationRequirement> getCommonRequirements() {
		return Stream.of(new TestingIntegrationRequirement((schedulingParameters, input) -> !input.isBuildIncomplete(),
				ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE), new TestingIntegrationRequirement(
				(schedulingParameters, input) -> projectHasTestCoveragePartitions(),
				ETestingIntegrationRequirementsCheckerResult.NO_TEST_COVERAGE), new TestingIntegrationRequirement(
				(schedulingParameters, input) -> coveragePartitionHasBeenUpdated(schedulingParameters.schedulingCommit()),
				ETestingIntegrationRequirementsCheckerResult.OUTDATED_TEST_COVERAGE), new TestingIntegrationRequirement(
				(schedulingParameters, input) -> !waitingForExternalUploads(schedulingParameters),
				ETestingIntegrationRequirementsCheckerResult.WAITING_EXTERNAL_UPLOADS));
	}

	/**
	 * Adds the check that test gap data was computed; a null testGapInfo maps to
	 * ERROR_CALCULATING_TGA_DATA.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapRequirements() {
		return Stream.concat(getCommonRequirements(), Stream.of(
				new TestingIntegrationRequirement((schedulingParameters, input) -> input.testGapInfo != null,
						ETestingIntegrationRequirementsCheckerResult.ERROR_CALCULATING_TGA_DATA)));
	}

	/**
	 * The comment-option check runs last, after the common and test gap data checks.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapLineCommentsRequirements() {
		return Stream.concat(
				Stream.of(new TestingIntegrationRequirement(
						(schedulingParameters, input) -> CcpIntegrationFeatureEnablements
								.isTestGapIntegrationEnabled(schedulingParameters.connector()),
						ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED)),
				Stream.concat(getTestGapRequirements(), Stream.of(
						new TestingIntegrationRequirement(
								(schedulingParameters, input) -> CcpIntegrationFeatureEnablements
										.isAnyTestGapCommentOptionEnabled(schedulingParameters.connector()),
								ETestingIntegrationRequirementsCheckerResult.TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED))));
	}

	/**
	 * The second requirement passes when no comment option is enabled or the build is complete;
	 * for example, with comment options off and an incomplete build this step passes, while with
	 * any comment option on the same input fails with BUILD_INCOMPLETE.
	 */
	private Stream<TestingIntegrationRequirement> getTestGapVotingRequirements() {
		return Stream.concat(Stream.of(new TestingIntegrationRequirement(
						(schedulingParameters, input) -> CcpIntegrationFeatureEnablements
								.isTestGapIntegrationEnabled(schedulingParameters.connector()),
						ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED),
				new TestingIntegrationRequirement((schedulingParameters, input) ->
						// Use case for enforcing complete builds, if test gap result comments are enabled
						!CcpIntegrationFeatureEnablements.isAnyTestGapCommentOptionEnabled(
								schedulingParameters.connector()) || !input.isBuildIncomplete(),
						ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE),
				new TestingIntegrationRequirement((schedulingParameters, input) -> CcpIntegrationFeatureEnablements
						.isVotingForTestGapsEnabled(schedulingParameters.connector()),
						ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED)), getTestGapRequirements());
	}

	/**
	 * Only the coverage voting enablement is checked before the common chain; no test gap data is
	 * required here.
	 */
	private Stream<TestingIntegrationRequirement> getTestCoverageVotingRequirements() {
		return Stream.concat(Stream.of(new TestingIntegrationRequirement(
				(schedulingParameters, input) -> CcpIntegrationFeatureEnablements
						.isVotingForTestCoverageEnabled(schedulingParameters.connector()),
				ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_VOTING_DISABLED)),
				getCommonRequirements());
	}

	/**
	 * Checks whether an external uploads voting condition is in place that is not yet fulfilled for the connector.
	 */
	@VisibleForTesting
	public boolean waitingForExternalUploads(CommitVotingTriggerBase.SchedulingParameters schedulingParameters)
			throws StorageException {
		// True only when a condition exists and reports itself unfulfilled for the connector.
		return externalUploadsVotingCondition != null && !externalUploadsVotingCondition
				.isFulfilledFor(schedulingParameters.connector());
	}

	@VisibleForTesting
	public boolean projectHasTestCoveragePartitions() throws StorageException {
		// An empty partition list yields false, which the common chain maps to NO_TEST_COVERAGE.
		return !externalAnalysisPartitionIndex.get().getCoveragePartitions().isEmpty();
	}

	/**
	 * Checks whether any line coverage partition has been updated at or after the newest code commit before or at
	 * the given commit.
	 */
	@VisibleForTesting
	public boolean coveragePartitionHasBeenUpdated(CommitDescriptor commit) throws StorageException {
		// Finds the newest content commit on the commit's branch at or before its timestamp; a
		// null lookup result becomes an empty Optional.
		Optional<Long> latestCodeTimestamp = Optional.ofNullable(
						tokenElementBranchingLayer.get().getNewestCommitBeforeOrAt(commit.getBranchName(), commit.getTimestamp()))
				.map(IBranchCommitInfo::getTimestamp);

		// Without any code commit there is nothing to compare against, so coverage is treated as
		// not updated.
		if (latestCodeTimestamp.isEmpty()) {
			return false;
		}

		// Partitions come from the line coverage index at the branch head; none means coverage
		// cannot be current.
		List<String> testCoveragePartitions = lineCoverageIndex.get().getPartitions();
		if (testCoveragePartitions.isEmpty()) {
			return false;
		}

		// The returned list pairs with the partition list; a null entry means that partition has
		// no recorded update.
		List<@Nullable CommitDescriptor> testCoveragePartitionsLastUpdate = externalResultsPartitionLastUpdateIndex
				.get().getLastUpdatedCommits(testCoveragePartitions);

		// One fresh partition suffices: the loop returns on the first match, and partitions
		// without an update are skipped.
		for (CommitDescriptor lastUpdate : testCoveragePartitionsLastUpdate) {
			if (lastUpdate != null) {
				// Equal timestamps count as updated: with code at 1000, partitions updated at 900
				// and 1000 give true, while only 900 gives false.
				if (lastUpdate.getTimestamp() >= latestCodeTimestamp.get()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Pairs a predicate with the result returned when that predicate evaluates to false.
	 */
	protected record TestingIntegrationRequirement(
			BiPredicateWithException<CommitVotingTriggerBase.SchedulingParameters, MergeRequestAnnotationInput, StorageException> checkerFunction,
			ETestingIntegrationRequirementsCheckerResult resultIfNotFulfilled) {
	}

	/**
	 * Each failing constant carries requirementsFulfilled false with a non-empty reason; only
	 * SUCCESS is true, and its reason is empty.
	 */
	public enum ETestingIntegrationRequirementsCheckerResult {
		BUILD_INCOMPLETE(false, "Melnevo is waiting for the pull request's build pipeline."),
		NO_TEST_COVERAGE(false, "Test coverage information is not available for this project."),
		ERROR_CALCULATING_TGA_DATA(false, "Test coverage information could not be calculated due to an error."),
		OUTDATED_TEST_COVERAGE(false,
				"Test coverage partitions have not been updated for the latest commit in this pull request."),
		WAITING_EXTERNAL_UPLOADS(false,
				"There are required external upload partitions that have not been updated yet."),
		TEST_GAP_INTEGRATION_DISABLED(false, "Test gap integration is disabled."),
		TEST_GAP_LINE_COMMENT_OPTIONS_DISABLED(false, "Posting of test gap line comments is not enabled."),
		TEST_GAP_VOTING_DISABLED(false, "Voting for test gaps is disabled"),
		TEST_COVERAGE_VOTING_DISABLED(false, "Voting for test coverage is disabled"), SUCCESS(true, "");

		private final String failureReason;
		private final boolean requirementsFulfilled;

		ETestingIntegrationRequirementsCheckerResult(boolean requirementsFulfilled, String failureReason) {
			// The reason is only validated for failing constants, which is what allows SUCCESS to
			// carry an empty string.
			if (!requirementsFulfilled) {
				// A constant violating this rule would throw during enum initialization, making
				// the whole enum unusable rather than failing later at log time.
				Preconditions.checkArgument(failureReason != null && !failureReason.isEmpty(),
						"Parameter %s should not be null or empty if %s is false.".formatted(
								"failureReason", "requirementsFulfilled"));
			}

			this.requirementsFulfilled = requirementsFulfilled;
			this.failureReason = failureReason;
		}

		/**
		 * Returns the reason why the requirements have not been fulfilled.
		 */
		public String getFailureReason() {
			// Returns the empty string for SUCCESS, so callers should check
			// isRequirementsFulfilled before showing it.
			return failureReason;
		}

		public boolean isRequirementsFulfilled() {
			return requirementsFulfilled;
		}
	}
}
