/*
 * Turns the outcome of one merge request vote into a series of semicolon-separated rows, one per
 * statistic, written at TRACE level under a dedicated marker and also handed unformatted to an
 * optional test consumer. logVotingException passes a vote on to logVote only when it was skipped
 * for one of two listed reasons. logVote first computes the fields shared by every row: vote
 * timestamp, commit types, commit hash and affected issues. collectStatistics then builds the full
 * statistic list (findings, TGA, coverage of changes, code metrics, non-code metrics, metric
 * badges) before any row is written. The collector reads from the project and global storage
 * systems, which the constructor opens once.
 */
package com.melnevo.index.repository.git.common.merge_request_statistics;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.metrics.values.IMetricValue;
import com.melnevo.core.metrics.values.MetricValueBase;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.merge_request.metrics.IMergeRequestSingleMetricAssessmentEvaluationResult;
import com.melnevo.index.merge_request.testcoverage.MergeRequestLineCoverageCalculator;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.git.common.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Collects statistics about the merge requests branch push events.
 * <p>
 * The statistics also include the 'skipped' {@link VotingRecord.EVotingState} with the following
 * {@link VotingException.Skipped.Reason}s: SHADOW_MODE_ENABLED, INTEGRATION_DISABLED.
 */
public final class MergeRequestStatisticsCollector implements IMergeRequestStatisticsCollector {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Rows are emitted only at TRACE with this marker, and isEnabled checks the same level and
	 * marker, so enabling trace output for this marker is what switches collection on.
	 */
	private static final Marker MARKER = MarkerManager.getMarker("merge-request-statistics");

	/**
	 * Skipped votes whose reason is not in this set produce no rows at all.
	 */
	private static final EnumSet<VotingException.Skipped.Reason> SKIPPED_REASONS_TO_LOG = EnumSet.of(
			VotingException.Skipped.Reason.SHADOW_MODE_ENABLED,
			VotingException.Skipped.Reason.INTEGRATION_DISABLED);

	/**
	 * The version of the log schema.
	 * <p>
	 * Versions:
	 * 1: initial version
	 */
	private static final long LOG_SCHEMA_VERSION = 1;

	/**
	 * Separates the columns of one logged row.
	 */
	public static final String CSV_DELIMITER = ";";

	/**
	 * Packs several values into a single column without clashing with the column delimiter, for
	 * example "3|1|0" for the three findings counts.
	 */
	private static final String LIST_VALUE_DELIMITER = "|";

	/**
	 * Placeholder written into any column whose value could not be determined or is not collected.
	 */
	private static final String NOT_AVAILABLE = "N/A";

	private static final String COVERAGE_OF_CHANGES_STATISTIC_NAME = "Coverage of changes";

	private static final String TGA_STATISTIC_NAME = "TGA";

	/**
	 * Resolved once in the constructor from the internal project ID and written into every row.
	 */
	private final PublicProjectId publicProjectId;

	/**
	 * Source of the merge request identity, source commit, merge base and any precomputed
	 * findings, coverage, test gap and metric threshold data.
	 */
	private final MergeRequestAnnotationInput votingInput;

	/**
	 * Opened once in the constructor and reused by every metric retrieval.
	 */
	private final GlobalStorageSystem globalStorage;

	private final ProjectStorageSystem projectStorage;

	private final IndexLayer indexLayer;

	/**
	 * The row consumer is used to capture the rows of the stat collection in a test.
	 * <p>
	 * This is only used in tests to verify the correctness of the stat collection.
	 */
	private static @Nullable Consumer<Object[]> rowConsumerForTesting;

	/**
	 * Standalone constructor for the MergeRequestStatisticsCollector which determines the project ID from the index layer.
	 * The {@link #isEnabled()} method must be checked before using the constructor.
	 */
	/* package */ MergeRequestStatisticsCollector(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			MergeRequestAnnotationInput votingInput) throws StorageException {
		// Guava throws IllegalStateException here if neither trace output for the marker nor a
		// test consumer is active, because nothing could observe the rows.
		Preconditions.checkState(isEnabled(),
				"This class should only be instantiated when enabled. This is a programming error. Use IMergeRequestStatisticsCollector#create instead.");
		publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(projectId);
		this.votingInput = votingInput;
		globalStorage = indexLayer.openGlobalStorageSystem();
		projectStorage = indexLayer.openProjectStorageSystem(projectId);
		this.indexLayer = indexLayer;
	}

	/* package */ static boolean isEnabled() {
		// True if either trace logging with MARKER is enabled or a test consumer is installed; the
		// interface's create method checks this before choosing this class.
		return LOGGER.isEnabled(Level.TRACE, MARKER) || rowConsumerForTesting != null;
	}

	@Override
	public void logVotingException(VotingException e) throws StorageException {
		// For the skipped vote case a record exists, so the execution continues
		if (e instanceof VotingException.Skipped skippedException) {
			// Skip reasons outside SKIPPED_REASONS_TO_LOG end here with only a debug message.
			if (!SKIPPED_REASONS_TO_LOG.contains(skippedException.getReason())) {
				LOGGER.debug("Skipping merge request statistics log because the vote was skipped with '{}'.",
						skippedException.getReason());
				return;
			}
			// A skipped exception carries a voting record, and that record's state becomes the
			// voting-state column of every row.
			logVote(e.getRecord().getState());
		} else {
			// Any non-skipped voting exception produces no rows.
			LOGGER.debug("Skipping merge request statistics log because a voting error occurred.", e);
		}
	}

	/** Logs the statistics that were available during voting. */
	@Override
	public void logVote(VotingRecord.EVotingState votingState) throws StorageException {
		// Captured once so that all rows of one vote share the same vote timestamp and can be
		// grouped by it.
		long voteTimestamp = DateTimeUtils.millisNow();

		String mrCommitType = getMergeRequestCommitType();
		// Null when the repository log index has no entry for the source commit; the commit types
		// and hash columns then become N/A.
		@Nullable RepositoryLogEntryAggregate logEntry = getRepositoryLogEntry();
		String commitTypes = getCommitTypes(logEntry);
		String commitHash = getCommitHash(logEntry);
		String affectedIssues = getAffectedIssuesStatistic();

		// Each row has 15 columns: schema version, project, repository, MR id, MR status, voting
		// state, MR commit type, source commit timestamp, commit types, commit hash, vote
		// timestamp, statistic name, value, value change, affected issues.
		for (MergeRequestStatistic statistic : collectStatistics()) {
			logRow(LOG_SCHEMA_VERSION, publicProjectId, votingInput.mergeRequest.identifier.repositoryName,
					votingInput.mergeRequest.identifier.id, votingInput.mergeRequest.status, votingState, mrCommitType,
					votingInput.sourceCommit.getTimestamp(), commitTypes, commitHash, voteTimestamp, statistic.name(),
					statistic.value(),
					statistic.valueChange(), affectedIssues);
		}
	}

	/**
	 * The whole list is built before logging starts, so a StorageException from the metric reads
	 * means no rows at all are written for this vote. The TGA and coverage failures, by contrast,
	 * are turned into N/A rows.
	 */
	private Iterable<MergeRequestStatistic> collectStatistics() throws StorageException {
		List<MergeRequestStatistic> statistics = new ArrayList<>();
		statistics.add(getFindingsStatistic());
		statistics.add(getTgaStatisticFailSafe());
		statistics.add(getCoverageOfChangesStatisticFailSafe());
		statistics.addAll(getMetricStatistics(EMetricSchemaSource.CODE_METRICS));
		statistics.addAll(getMetricStatistics(EMetricSchemaSource.NON_CODE_METRICS));
		statistics.addAll(getMetricBadgeStatistics());
		return statistics;
	}

	private @Nullable RepositoryLogEntryAggregate getRepositoryLogEntry() throws StorageException {
		return projectStorage.openProjectIndex(RepositoryLogIndex.class, null).getEntry(votingInput.sourceCommit);
	}

	/**
	 * Combines the individual results inside evaluated metric groups with the standalone evaluated
	 * metrics in one Set, so a result that equals one already present is logged only once.
	 * Collectors.toSet gives no guaranteed iteration order.
	 */
	private Collection<MergeRequestStatistic> getMetricBadgeStatistics() {
		LOGGER.traceEntry("Collecting metric badge statistics.");

		Set<IMergeRequestSingleMetricAssessmentEvaluationResult> evaluatedMetrics = votingInput.metricThresholdsInfo
				.evaluatedMetricGroups().stream()
				.flatMap(evaluatedGroup -> evaluatedGroup.getIndividualMetricEvaluationResults().stream())
				.collect(Collectors.toSet());
		evaluatedMetrics.addAll(votingInput.metricThresholdsInfo.evaluatedMetrics());

		// Both value and delta come preformatted from the evaluation result and fall back to N/A
		// when either is absent.
		return LOGGER.traceExit(evaluatedMetrics.stream()
				.map(evaluatedMetric -> new MergeRequestStatistic(
						evaluatedMetric.getName(),
						evaluatedMetric.getFormattedMetricValue().orElse(NOT_AVAILABLE),
						evaluatedMetric.getFormattedMetricDelta()
								.orElse(NOT_AVAILABLE)
				))
				.toList());
	}

	/**
	 * For every metric schema entry of the given source, reads the metric at the source commit and
	 * at the merge base. It then records the head value and the delta between the two.
	 */
	private Collection<MergeRequestStatistic> getMetricStatistics(EMetricSchemaSource schemaSource) throws StorageException {
		LOGGER.traceEntry("Collecting metric statistics for schema source {}.", schemaSource);
		MetricSchemaRetrieverFactory metricSchemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorage);
		MetricDataRetrieverFactory metricDataRetrieverFactory = new MetricDataRetrieverFactory(projectStorage,
				globalStorage, null, metricSchemaRetrieverFactory);
		UnmodifiableList<MetricDirectorySchemaEntry> metricSchemas = MetricRetrievalStrategyFactory.getStrategy(
						schemaSource.getPathType(), projectStorage, globalStorage, null, metricSchemaRetrieverFactory)
				.getMetricDirectorySchema().getAllEntries();
		LOGGER.debug("Found {} metric entries for schema source {}: {}", metricSchemas::size, schemaSource::name,
				() -> metricSchemas.stream().map(MetricDirectorySchemaEntry::getName).collect(Collectors.joining(",")));

		List<MergeRequestStatistic> statistics = new ArrayList<>();
		for (MetricDirectorySchemaEntry metricSchema : metricSchemas) {
			// A fresh evaluation context is created for each metric entry.
			MetricEvaluationContext evaluationContext = new MetricEvaluationContext("", metricDataRetrieverFactory);

			MetricValueBase<?> headValue = getMetricValue(metricSchema, evaluationContext, schemaSource, votingInput.sourceCommit);
			// The merge base serves as the comparison point, so the value change describes what
			// the merge request altered.
			MetricValueBase<?> baseValue = getMetricValue(metricSchema, evaluationContext, schemaSource,
					votingInput.mergeBase.getMergeBase());
			String valueChange = calculateValueChange(headValue, baseValue);
			LOGGER.debug("Collected metric '{}' with head value '{}', base value '{}', and value change '{}'.",
					metricSchema::getName, headValue::toString, baseValue::toString, valueChange::toString);
			// The head value column becomes N/A when the metric has no value at the source commit.
			statistics.add(new MergeRequestStatistic(
					metricSchema.getName(),
					Objects.requireNonNullElse(headValue.getOrNull(), NOT_AVAILABLE).toString(),
					valueChange
			));
		}
		return LOGGER.traceExit(statistics);
	}

	/**
	 * Reads the metric at the given commit through the evaluation context and wraps the optional
	 * result in a typed value built from the schema entry, so a missing value still yields an
	 * object whose getOrNull returns null.
	 */
	private static MetricValueBase<?> getMetricValue(MetricDirectorySchemaEntry metricSchema,
			MetricEvaluationContext evaluationContext, EMetricSchemaSource schemaSource,
			CommitDescriptor commit) throws StorageException {
		LOGGER.traceEntry("Reading metric value for {} with schema source {}.", metricSchema::getName,
				schemaSource::name);
		MetricValueBase<?> metricValue = MetricValueBase.createWithOptional(metricSchema,
				evaluationContext.getMetricValue(metricSchema.getName(), "",
						schemaSource, HistoryAccessOption.readCommit(commit)));
		LOGGER.trace("Metric value for {} with schema source {} at commit {} is '{}'.", metricSchema::getName,
				schemaSource::name, commit::toString, metricValue::getOrNull);
		return LOGGER.traceExit(metricValue);
	}

	/**
	 * Always returns N/A; the column is kept so the row layout stays fixed.
	 */
	private static String getMergeRequestCommitType() {
		LOGGER.traceEntry("Collecting merge request commit type.");
		// The merge request commit type is not collected yet
		return LOGGER.traceExit(NOT_AVAILABLE);
	}

	/**
	 * Commit type names are sorted and joined with "|", so the types {B, A} give "A|B". An entry
	 * with no commit types yields an empty string, not N/A.
	 */
	private static String getCommitTypes(@Nullable RepositoryLogEntryAggregate entry) {
		LOGGER.traceEntry("Collecting commit types for entry {}.", entry);
		if (entry == null) {
			return LOGGER.traceExit(NOT_AVAILABLE);
		}
		return LOGGER.traceExit(entry.getCommitTypes().stream().map(Enum::name).sorted()
				// Sorted for a stable order in the log
				.collect(Collectors.joining(LIST_VALUE_DELIMITER)));
	}

	/**
	 * Uses the revision of the log entry's primary entry.
	 */
	private static String getCommitHash(@Nullable RepositoryLogEntryAggregate entry) {
		LOGGER.traceEntry("Collecting commit hash for entry {}.", entry);
		if (entry == null) {
			return LOGGER.traceExit(NOT_AVAILABLE);
		}
		return LOGGER.traceExit(entry.getPrimaryEntry().getRevision());
	}

	/**
	 * Catches every exception, including runtime ones, so one failing statistic still leaves an
	 * N/A row and the other statistics are collected.
	 */
	private MergeRequestStatistic getCoverageOfChangesStatisticFailSafe() {
		try {
			return getCoverageOfChangesStatistic();
		} catch (Exception e) {
			LOGGER.error("An unexpected error occurred while collecting coverage of changes statistic.", e);
			return new MergeRequestStatistic(COVERAGE_OF_CHANGES_STATISTIC_NAME, NOT_AVAILABLE, NOT_AVAILABLE);
		}
	}

	/**
	 * Uses the coverage delta that is already on the input, or calculates it if there is none. The
	 * result is N/A if that calculation fails, if the project has no coverage partitions, or if no
	 * lines were added or changed.
	 */
	private MergeRequestStatistic getCoverageOfChangesStatistic() {
		LOGGER.traceEntry("Collecting coverage of changes statistic.");

		@Nullable TestCoverageDeltaInfo coverageInfo = votingInput.testCoverageDeltaInfo;

		if (coverageInfo == null) {
			LOGGER.debug("Test coverage delta info is not available. Calculating it.");
			try {
				coverageInfo = MergeRequestLineCoverageCalculator
						.getLineCoverageDelta(projectStorage, votingInput.sourceCommit, votingInput.mergeBase,
								votingInput.mergeRequest.identifier);
			} catch (StorageException e) {
				LOGGER.atError()
						.withThrowable(e)
						.log("Failed to calculate test coverage delta info.");
				return LOGGER.traceExit(
						new MergeRequestStatistic(COVERAGE_OF_CHANGES_STATISTIC_NAME, NOT_AVAILABLE, NOT_AVAILABLE));
			}
		}
		if (!coverageInfo.hasTestCoveragePartitions()) {
			LOGGER.debug("The project has no test coverage partitions.");
			return LOGGER.traceExit(
					new MergeRequestStatistic(COVERAGE_OF_CHANGES_STATISTIC_NAME, NOT_AVAILABLE, NOT_AVAILABLE));
		}
		if (coverageInfo.lineCoverageChanges().isEmpty()) {
			LOGGER.debug("No added or changed code found in this merge request.");
			return LOGGER.traceExit(
					new MergeRequestStatistic(COVERAGE_OF_CHANGES_STATISTIC_NAME, NOT_AVAILABLE, NOT_AVAILABLE));
		}
		// Stale partitions only cause a debug note, and coverage is still computed from the
		// available data.
		if (coverageInfo.updatedPartitions().isEmpty()) {
			LOGGER.debug(
					"No test coverage partitions have been updated for the latest commit in this merge request. Still computing coverage of changes with potentially outdated data.");
		}
		LineCoverageVotingInfo lineCoverageVotingInfo = VotingConnectorUtils
				.computeLineCoverageVotingInfoWithoutRequirementsCheck(coverageInfo);
		// Coverage goes into the value-change column with three decimals, so 0.5 becomes "0.500".
		// String.format uses the default locale, so the decimal separator can vary.
		return LOGGER.traceExit(new MergeRequestStatistic(COVERAGE_OF_CHANGES_STATISTIC_NAME, NOT_AVAILABLE,
				String.format("%.3f", lineCoverageVotingInfo.coverage())));
	}

	/**
	 * The value column holds the total number of findings. The change column holds added,
	 * in-changed-code and removed counts in that order, so 3, 1 and 0 give "3|1|0".
	 */
	private MergeRequestStatistic getFindingsStatistic() {
		LOGGER.traceEntry("Collecting findings statistic.");
		return LOGGER.traceExit(new MergeRequestStatistic("Findings",
				Integer.toString(votingInput.findingsDelta.getAllFindings().size()),
				Stream.of(
								votingInput.findingsDelta.getNumberOfAddedFindings(),
								votingInput.findingsDelta.getNumberOfFindingsInChangedCode(),
								votingInput.findingsDelta.getNumberOfRemovedFindings()
						).map(Object::toString)
						.collect(Collectors.joining(LIST_VALUE_DELIMITER))
		));
	}

	/**
	 * Same catch-all fallback as for coverage, so an unexpected TGA failure still leaves an N/A
	 * row.
	 */
	private MergeRequestStatistic getTgaStatisticFailSafe() {
		try {
			return getTgaStatistic();
		} catch (Exception e) {
			LOGGER.error("An unexpected error occurred while collecting TGA statistic.", e);
			return new MergeRequestStatistic(TGA_STATISTIC_NAME, NOT_AVAILABLE, NOT_AVAILABLE);
		}
	}

	/**
	 * Uses precomputed test gap info when the input has it and otherwise calculates it. The value
	 * column is always N/A, and the change column holds tested churn, untested change and untested
	 * addition counts, so 5, 2 and 1 give "5|2|1".
	 */
	private MergeRequestStatistic getTgaStatistic() {
		LOGGER.traceEntry("Collecting TGA statistic.");
		@Nullable MergeRequestTestGapInfo testGapInfo = votingInput.testGapInfo;
		if (testGapInfo == null) {
			LOGGER.debug("Test gap info is not available. Calculating it.");
			try {
				testGapInfo = TgaRequestUtils.calculateTestGapsForMergeRequest(
						votingInput.sourceCommit,
						votingInput.mergeRequest.identifier,
						votingInput.mergeBase,
						indexLayer,
						publicProjectId);
			} catch (StorageException | BranchPointNotFoundException e) {
				// Only these two checked exceptions are handled here; runtime exceptions reach
				// getTgaStatisticFailSafe.
				LOGGER.atError()
						.withThrowable(e)
						.log("Failed to calculate test gap info.");
				return LOGGER.traceExit(
						new MergeRequestStatistic(
								TGA_STATISTIC_NAME,
								NOT_AVAILABLE,
								NOT_AVAILABLE)
				);
			}
		}
		CounterSet<ETestGapState> testGapStates = testGapInfo.testGapStates();
		return LOGGER.traceExit(
				new MergeRequestStatistic(
						TGA_STATISTIC_NAME,
						NOT_AVAILABLE,
						Stream
								.of(
										testGapStates.getValue(ETestGapState.TESTED_CHURN),
										testGapStates.getValue(ETestGapState.UNTESTED_CHANGE),
										testGapStates.getValue(ETestGapState.UNTESTED_ADDITION)
								)
								.map(Object::toString)
								.collect(Collectors.joining(LIST_VALUE_DELIMITER))
				)
		);
	}

	/**
	 * Looks up issues mapped to the source commit and joins their external IDs with "|". It
	 * returns N/A when the lookup gives null or an empty list.
	 */
	private String getAffectedIssuesStatistic() throws StorageException {
		CommitDescriptor sourceCommit = votingInput.sourceCommit;
		LOGGER.traceEntry("Collecting affected issues statistic for commit {}.", sourceCommit);
		@Nullable List<MelnevoIssueId> issuesForCommit = projectStorage
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null)
				.getIssuesForCommit(sourceCommit);
		if (issuesForCommit == null || issuesForCommit.isEmpty()) {
			return LOGGER.traceExit(NOT_AVAILABLE);
		}
		return issuesForCommit.stream()
				.map(MelnevoIssueId::getExternalId)
				.collect(Collectors.joining(LIST_VALUE_DELIMITER));
	}

	/**
	 * Stringifies the raw value of the head value's delta against the base value, or returns N/A
	 * when getDelta yields no delta.
	 */
	private static String calculateValueChange(MetricValueBase<?> headValue, MetricValueBase<?> baseValue) {
		LOGGER.traceEntry("Calculating value change between head value {} and base value {}.", headValue::getOrNull,
				baseValue::getOrNull);
		return LOGGER.traceExit(headValue.getDelta(baseValue)
				.map(IMetricValue::getOrNull)
				.map(Object::toString)
				.orElse(NOT_AVAILABLE));
	}

	/**
	 * Each entry is turned into a string and the results are joined with ";" for the log line. The
	 * test consumer instead receives the original objects, so tests can check column types as well
	 * as values.
	 */
	private static void logRow(Object... entries) {
		LOGGER.trace(MARKER, Arrays.stream(entries).map(Object::toString).collect(Collectors.joining(CSV_DELIMITER)));
		if (rowConsumerForTesting != null) {
			rowConsumerForTesting.accept(entries);
		}
	}

	/**
	 * Supplies the name, value and value-change columns of one row.
	 */
	private record MergeRequestStatistic(String name, String value, String valueChange) {
	}

	/**
	 * This method is used to set a consumer for the rows that are logged.
	 * <p>
	 * This is only used in tests to verify the correctness of the stat collection.
	 */
	@TestOnly
	public static void setRowConsumerForTesting(@NonNull Consumer<Object[]> rowConsumerForTesting) {
		// The consumer is static, so it affects every instance and keeps isEnabled true until
		// reset, even when trace logging is off.
		MergeRequestStatisticsCollector.rowConsumerForTesting = rowConsumerForTesting;
	}

	/**
	 * This method is used to reset the consumer for the rows that are logged.
	 * <p>
	 * This is only used in tests to verify the correctness of the stat collection.
	 */
	@TestOnly
	public static void resetRowConsumerForTesting() {
		// Clearing the consumer returns isEnabled to depending only on the logger configuration.
		rowConsumerForTesting = null;
	}

}
