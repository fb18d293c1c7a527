/*
 * Parses every added or changed external analysis report of the scheduling commit, stores the
 * serialized import infos per report in the parsed report metadata and in the global fingerprint
 * index, and then works out which previously stored reports must be dropped. Parsing runs per
 * changed path through executeEachItemInParallel, and the parse tasks share synchronized sets of
 * touched partitions, successfully parsed partitions, parse failures and formats. The deletion
 * phase reads those sets, so it runs only after every parse task has finished. Each parse adds
 * merged line coverage derived from testwise coverage, moves Simulink findings whose corrected
 * location points to another file, and then tags every info with the report's partition.
 * Processing steps are written to the status index under its lock, once for each parse failure and
 * once when the whole run ends or throws.
 */
package com.melnevo.index.report;

import static com.melnevo.index.report.ExternalAnalysisImportInfoFingerprint.serializeImportInfo;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.external.input.SimulinkFindingLocationAdjuster;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex.LockedIndexAccess;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.report.ExternalAnalysisImportInfoFingerprint.SerializedExternalAnalysisImportInfo;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.index.resource.ReportPartitionOriginIndex.EReportDeletionBehavior;
import com.melnevo.index.resource.ReportPartitionOriginIndex.ReportPartitionOrigin;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Examines changed/removed external analysis reports and fills the
 * {@link ExternalAnalysisImportInfoByFingerprintIndex} and {@link ParsedReportMetadataIndex}.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class AnalysisReportIntegrator extends AnalysisReportIntegratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Partition used for report contents that carry no partition of their own, through
	 * getPartitionOrElse.
	 */
	public static final String DEFAULT_PARTITION = "external-data-imported-from-repository";
	/**
	 * Step parameter name that binds the value of disablePlausibilityCheckForPathMapping.
	 */
	public static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING = "disable-plausibility-check";

	/** Input index of all report contents for this source. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private GeneralReportContentIndex reportContentIndex;

	/**
	 * Read only in removeDeletedReports to get each partition's deletion behavior; successfully
	 * parsed partitions missing here fall back to removing all deleted reports.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReportPartitionOriginIndex reportPartitionOriginIndex;

	/** Input delta of report contents to integrate. */
	@DeltaSource(GeneralReportContentIndex.class)
	private KeyDelta reportContentDelta;

	/** Index to store which reports apply to which partition. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParsedReportMetadataIndex parsedReportMetadataIndex;

	/**
	 * Global store of serialized import infos; every successfully parsed report inserts its whole
	 * list here, next to the per-partition fingerprints.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisImportInfoByFingerprintIndex externalAnalysisImportInfoByFingerprintIndex;

	/**
	 * Consulted by correctSimulinkLocations to correct qualified-name locations in Simulink model
	 * paths.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Written by reportStatus under the index lock; it gets one processing step per failed parse
	 * plus one final step per run.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Reports that fail to parse are marked unparseable here for the scheduling commit.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisReportArchiveIndex archiveIndex;

	/** If set to true, the plausibility check for the path mapping is disabled when parsing reports. */
	@StepParameter(DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING)
	private boolean disablePlausibilityCheckForPathMapping;

	/**
	 * Stores which partitions have an updated report in the current commit and have successfully been processed
	 * (partitions could not be processed if the report parser failed with an exception)
	 */
	private final Set<String> partitionsWithSuccessfullyParsedUpdatedReport = Collections
			.synchronizedSet(new HashSet<>());

	/**
	 * Maps a partition to the report paths that failed to parse in this run; the inner sets are
	 * synchronized because adds happen outside the map's lock, from parallel tasks.
	 */
	private final Map<String, Set<String>> reportsWithParserFailureByPartition = Collections
			.synchronizedMap(new HashMap<>());

	/** Stores which partitions have an updated report in the current commit. */
	private final Set<String> partitionsWithUpdatedReports = Collections.synchronizedSet(new HashSet<>());

	/** Stores which formats have an updated report in the current commit. */
	private final Set<EReportFormat> updatedReportFormats = Collections
			.synchronizedSet(EnumSet.noneOf(EReportFormat.class));

	/**
	 * Order matters: every changed path is parsed first, then deletions are derived from the sets
	 * those parses filled, then the last update is recorded and a final status step is written.
	 */
	@Override
	public void executeReportIntegration() throws StorageException, ExecutionException {
		// Only added or changed keys are parsed; deleted keys are handled later, through the
		// deletion behavior of each partition.
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();

		// Captured before any parse writes fingerprints, so the deletion phase compares against
		// the reports known when this run began.
		SetMap<String, String> previousReportsByPartition = parsedReportMetadataIndex.getReportsByPartition();

		// Token element lookups are cached and shared by all reports parsed in parallel
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex,
				Collections.emptyList());
		try {
			// An AtomicBoolean lets the lambda, which may run for many paths at once, record
			// success; it only ever goes from false to true.
			AtomicBoolean hadSuccessfulParses = new AtomicBoolean(false);
			executeEachItemInParallel(changedPaths, reportPath -> {
				boolean parsedSuccessfully = processReportsForPaths(tokenElementIndexCache, reportPath);
				if (parsedSuccessfully) {
					hadSuccessfulParses.set(true);
				}
			});

			// Must follow the parallel loop, because it reads the success and failure sets that
			// the parse tasks fill.
			Set<String> partitionsWithUpdates = removeDeletedReports(previousReportsByPartition);

			// The partitions passed here are those with a successful parse plus those where at
			// least one report is removed.
			parsedReportMetadataIndex.setLastPartitionUpdate(partitionsWithUpdates, getSchedulingCommit());

			// Report the final processing status (QUEUED or SKIPPED, depending on whether any report was parsed)
			reportStatus(null, partitionsWithUpdatedReports, updatedReportFormats, getSchedulingCommit(), statusIndex,
					hadSuccessfulParses.get());
		} catch (Throwable t) {
			// Record the failed processing status before rethrowing
			reportStatus(t, partitionsWithUpdatedReports, updatedReportFormats, getSchedulingCommit(), statusIndex,
					true);
			// Before this rethrow a FAILED step is written; the true passed above does not matter,
			// because a non-null error always yields FAILED in createStepInfo.
			throw t;
		}
	}

	/**
	 * Returns true only when the report parsed; on failure nothing is written to either
	 * fingerprint index.
	 */
	private boolean processReportsForPaths(TokenElementIndexCache tokenElementIndexCache, String reportPath)
			throws StorageException {
		Optional<ParsedReport> parsedReport = parseReportContent(tokenElementIndexCache, reportPath);
		if (parsedReport.isPresent()) {
			// Serialized once, so that the same list feeds both the per-report fingerprints and
			// the global index.
			List<SerializedExternalAnalysisImportInfo> serializedImportInfos = serializeImportInfos(
					parsedReport.get().externalAnalysisImportInfos());

			// update fingerprints of parsed report
			parsedReportMetadataIndex.setReportFingerprints(parsedReport.get().partition(),
					parsedReport.get().reportPath(), serializedImportInfos);

			// update global index of import infos
			externalAnalysisImportInfoByFingerprintIndex.insertImportInfos(serializedImportInfos);
		}
		return parsedReport.isPresent();
	}

	/**
	 * Serializes the given import infos. Metric schema changes without data are skipped and, if the corresponding
	 * feature toggle is enabled, the descriptions of process step infos are cleared.
	 */
	private static List<SerializedExternalAnalysisImportInfo> serializeImportInfos(
			ExternalAnalysisImportInfos externalAnalysisImportInfos) throws StorageException {
		// This list only sizes the result; the loop iterates the infos object itself, and the
		// capacity is an upper bound because some infos are skipped.
		UnmodifiableList<ExternalAnalysisImportInfo<?>> importInfos = externalAnalysisImportInfos.getInfos();
		List<SerializedExternalAnalysisImportInfo> serializedImportInfos = new ArrayList<>(importInfos.size());
		for (ExternalAnalysisImportInfo<?> importInfo : externalAnalysisImportInfos) {
			// Metric schema changes with empty data are dropped; for example, three infos where
			// one is an empty schema change give a list of two.
			if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange metricSchemaChange
					&& metricSchemaChange.getData().isEmpty()) {
				continue;
			}

			// This mutates the parsed info in place before serialization, so the cleared
			// description is what gets stored.
			if (EFeatureToggle.DISABLE_NONE_CODE_METRIC_DESCRIPTION.isEnabled()
					&& importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo processStepInfo) {
				processStepInfo.getData().setDescription("");
			}

			serializedImportInfos.add(serializeImportInfo(importInfo));
		}
		return serializedImportInfos;
	}

	/**
	 * Parses a single report for the given {@code reportPath}. Returns an empty optional if the report could not be
	 * parsed.
	 */
	private @NonNull Optional<ParsedReport> parseReportContent(TokenElementIndexCache tokenElementIndexCache,
			String reportPath) throws StorageException {
		// Asks for a single path and takes the first content, so exactly one content per changed
		// key is expected.
		ReportContentIndexBase.ReportContent reportContent = reportContentIndex
				.getReportContents(List.of(reportPath)).getFirst();
		// Partition and format are recorded before parsing, so a failed report still shows up in
		// the status partitions and formats.
		String partition = reportContent.getPartitionOrElse(DEFAULT_PARTITION);
		partitionsWithUpdatedReports.add(partition);
		updatedReportFormats.add(reportContent.format);

		// ReportParserException, RuntimeException and AssertionError are caught so that one bad
		// report does not stop the others; a StorageException from the content lookup above is not
		// caught here and ends the run.
		try {
			ExternalAnalysisImportInfos externalAnalysisImportInfos = parseReport(partition, reportPath, reportContent,
					tokenElementIndexCache, disablePlausibilityCheckForPathMapping);

			// Only mark the partition as successfully parsed if parsing succeeded
			partitionsWithSuccessfullyParsedUpdatedReport.add(partition);

			return Optional.of(new ParsedReport(partition, reportPath, externalAnalysisImportInfos));
		} catch (ReportParserException | RuntimeException | AssertionError e) {
			// computeIfAbsent on the synchronized map is atomic, so concurrent failures in one
			// partition share one set.
			this.reportsWithParserFailureByPartition
					.computeIfAbsent(partition, s -> Collections.synchronizedSet(new HashSet<>())).add(reportPath);
			// Writes a FAILED step at once, with the partitions and formats seen so far in the
			// run.
			reportStatus(e, partitionsWithUpdatedReports, updatedReportFormats, getSchedulingCommit(), statusIndex,
					true);
			LOGGER.atError().withThrowable(e).log("Failed to parse report '{}'. Skipping this report.", reportPath);
			archiveIndex.tryMarkReportUnparseable(getSchedulingCommit(), reportPath);
			return Optional.empty();
		}
	}

	/**
	 * Returns the partitions touched in this run: those with a successful parse, plus any
	 * partition from which reports are removed.
	 */
	private Set<String> removeDeletedReports(SetMap<String, String> previousReportsByPartition)
			throws StorageException {
		Map<String, ReportPartitionOrigin> allReportPartitionOrigins = reportPartitionOriginIndex
				.loadAllPartitionOrigins();

		// For partitions without a known origin, the deleted reports are removed
		Set<String> reportsToDelete = new HashSet<>();
		// Successfully parsed partitions that have no stored origin; partitions with neither an
		// origin nor a successful parse are not examined at all.
		HashSet<String> unknownPartitions = CollectionUtils.differenceSet(
				partitionsWithSuccessfullyParsedUpdatedReport, allReportPartitionOrigins.keySet());
		if (!unknownPartitions.isEmpty()) {
			reportsToDelete.addAll(logUnknownPartitionOriginsAndReturnDeletedReports(previousReportsByPartition,
					unknownPartitions));
		}

		// Starts from the successfully parsed partitions; partitions that only lose reports are
		// added in the loop.
		Set<String> partitionsWithUpdates = new HashSet<>(partitionsWithSuccessfullyParsedUpdatedReport);

		// Every partition with a known origin is checked, including those without any change in
		// this commit.
		for (ReportPartitionOrigin partitionOrigin : allReportPartitionOrigins.values()) {
			String partitionName = partitionOrigin.partitionName();

			EReportDeletionBehavior reportDeletionBehavior = partitionOrigin.reportDeletionBehavior();

			Set<String> reportsToDeleteFromPartition = determineReportsToDeleteFromPartition(partitionName,
					previousReportsByPartition, reportDeletionBehavior);
			reportsToDelete.addAll(reportsToDeleteFromPartition);

			if (!reportsToDeleteFromPartition.isEmpty()) {
				partitionsWithUpdates.add(partitionName);
			}
		}

		// All removals across partitions go out in one call.
		parsedReportMetadataIndex.removeReports(reportsToDelete);
		return partitionsWithUpdates;
	}

	/**
	 * REMOVE_ALL_DELETED_REPORTS removes deleted and failed previous reports. The other behavior
	 * removes every previous report of a partition that is not in the added or changed keys, plus
	 * the failed ones. For example, with previous {a,b,c}, changed {a,b}, a parsed and b failed,
	 * the result is {b,c}.
	 */
	private @NonNull Set<String> determineReportsToDeleteFromPartition(String partitionName,
			SetMap<String, String> previousReportsByPartition, EReportDeletionBehavior reportDeletionBehavior) {
		return switch (reportDeletionBehavior) {
		case REMOVE_ALL_DELETED_REPORTS -> determineAllReportsDeletedInCommit(partitionName,
				previousReportsByPartition);
		case IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES -> {
			// Without a successful parse in the partition nothing is removed, not even reports
			// that failed to parse in this run.
			if (!partitionsWithSuccessfullyParsedUpdatedReport.contains(partitionName)) {
				// if no new reports exists for partition, we assume no reports should be deleted
				yield Collections.emptySet();
			}
			// Copied because removeAll below must not change the snapshot set.
			Set<String> previousReportsInPartition = new HashSet<>(
					previousReportsByPartition.getCollectionOrEmpty(partitionName));
			// Failed paths are added even when they were not previously stored in the partition,
			// unlike the intersection used in determineAllReportsDeletedInCommit.
			Set<String> reportsWithParserFailuresInPartition = reportsWithParserFailureByPartition
					.getOrDefault(partitionName, Collections.emptySet());
			// an old report should be removed if it no longer appears in the reports delta,
			// so first, we remove the currently found reports from the previous set of reports for that partition
			previousReportsInPartition.removeAll(new HashSet<>(reportContentDelta.getAddedOrChangedKeysAsStrings()));
			// reports that failed to parse must also be marked for deletion
			previousReportsInPartition.addAll(reportsWithParserFailuresInPartition);
			// what remains are the failed reports of that partition and the reports of that partition which were
			// previously present but are not added or changed in the current delta

			yield previousReportsInPartition;
		}
		};
	}

	/**
	 * Logs all unknown partitions in one error and treats each as REMOVE_ALL_DELETED_REPORTS.
	 */
	private Set<String> logUnknownPartitionOriginsAndReturnDeletedReports(
			SetMap<String, String> previousReportsByPartition, HashSet<String> unknownPartitions) {
		Set<String> reportsToDelete = new HashSet<>();
		LOGGER.error("Found no partition origin for partitions '{}'. Assuming that we should remove deleted reports.",
				String.join(",", unknownPartitions));
		for (String partitionName : unknownPartitions) {
			reportsToDelete.addAll(determineAllReportsDeletedInCommit(partitionName, previousReportsByPartition));
		}
		return reportsToDelete;
	}

	/**
	 * Only previously stored reports count: with previous {x,y}, deleted keys {y,z} and failures
	 * {x}, the result is {y} ∪ {x} = {x,y}.
	 */
	private Set<String> determineAllReportsDeletedInCommit(String partitionName,
			SetMap<String, String> previousReportsByPartition) {
		Set<String> previousReportsInPartition = previousReportsByPartition.getCollectionOrEmpty(partitionName);
		HashSet<String> deletedReportsForPartition = CollectionUtils.intersectionSet(previousReportsInPartition,
				reportContentDelta.getDeletedKeysAsStrings());

		Set<String> reportsWithParserFailuresInPartition = reportsWithParserFailureByPartition.getOrDefault(
				partitionName, Collections.emptySet());
		HashSet<String> oldReportsInPartitionToDeleteForParserFailures = CollectionUtils
				.intersectionSet(previousReportsInPartition, reportsWithParserFailuresInPartition);
		return CollectionUtils.unionSet(deletedReportsForPartition, oldReportsInPartitionToDeleteForParserFailures);
	}

	/**
	 * Runs the read-modify-write of the commit's status inside the status index lock, because
	 * parse tasks and the final step may report concurrently.
	 */
	static void reportStatus(Throwable error, Set<String> partitions, Set<EReportFormat> formats,
			CommitDescriptor commit, ExternalAnalysisStatusIndex statusIndex, boolean hadSuccessfulParses)
			throws StorageException {
		statusIndex.runWithLock(lockedIndex -> reportStatus(lockedIndex, error, partitions, formats, commit,
				hadSuccessfulParses));
	}

	private static void reportStatus(LockedIndexAccess lockedIndex, Throwable error, Set<String> partitions,
			Set<EReportFormat> formats, CommitDescriptor commit, boolean hadSuccessfulParses) throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(commit);
		// Builds on a copy of the existing status for the commit; the supplier gives a fresh info
		// for this commit to copy from.
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> new ExternalAnalysisStatusInfo(commit, false, 0L, true));
		// Partitions accumulate across calls, so later steps add to those already recorded.
		status.addPartitions(partitions);
		// Each call appends one step; for example, a run with two failed reports and a normal end
		// leaves three steps (FAILED, FAILED, then QUEUED or SKIPPED).
		ExternalAnalysisProcessingStepInfo step = createStepInfo(getNextStatus(hadSuccessfulParses), error);
		step.addMessage("Formats: " + StringUtils.concat(formats, ", "));
		status.addProcessingStep(step);

		// The old status is passed with the new one, so the index can replace exactly the status
		// it was read from.
		lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Returns {@link EExternalAnalysisProcessingStatus#QUEUED} if at least one report was parsed successfully,
	 * otherwise {@link EExternalAnalysisProcessingStatus#SKIPPED}.
	 */
	private static @NonNull EExternalAnalysisProcessingStatus getNextStatus(boolean hadSuccessfulParses) {
		if (hadSuccessfulParses) {
			return EExternalAnalysisProcessingStatus.QUEUED;
		}
		return EExternalAnalysisProcessingStatus.SKIPPED;
	}

	/**
	 * Parse a report with the given {@code reportContent} and assigns the resulting import infos to the given
	 * {@code partition}.
	 *
	 * @param reportPath
	 *            The path identifying the input report.
	 */
	private ExternalAnalysisImportInfos parseReport(String partition, String reportPath,
			ReportContentIndexBase.ReportContent reportContent, TokenElementIndexCache tokenElementIndexCache,
			boolean disablePlausibilityCheckForPathMapping) throws ReportParserException {
		// The parser and its setup are supplied by createAndInitParser for the report's content.
		IReportParser parser = createAndInitParser(reportContent, tokenElementIndexCache,
				disablePlausibilityCheckForPathMapping);
		parser.parse(reportContent, reportPath);
		ExternalAnalysisImportInfos externalAnalysisImportInfos = parser.getInfos();

		// Derived coverage is appended before the partition loop, so the new infos get the
		// partition too.
		extractLineCoverageFromTestWiseCoverage(externalAnalysisImportInfos).forEach(externalAnalysisImportInfos::addInfo);
		// Must also precede the partition loop, because relocation can add new findings infos.
		correctSimulinkLocations(externalAnalysisImportInfos);

		// Tags every info, including the derived coverage and relocated findings infos.
		for (ExternalAnalysisImportInfo<?> info : externalAnalysisImportInfos.getInfos()) {
			info.setPartition(partition);
		}

		return externalAnalysisImportInfos;
	}

	/**
	 * Merges the line coverage of all testwise coverage infos per file and returns it as line coverage infos.
	 */
	private static List<ExternalAnalysisImportInfoLineCoverage> extractLineCoverageFromTestWiseCoverage(
			ExternalAnalysisImportInfos importInfosFromParser) {
		List<ExternalAnalysisImportInfoLineCoverage> lineCoverageInfos = new ArrayList<>();
		// Keyed by uniform path so that several testwise infos covering the same file merge into
		// one LineCoverageInfo; two testwise infos both covering file F yield a single line
		// coverage info for F.
		Map<String, LineCoverageInfo> mergedLineCoverageByUniformPath = new HashMap<>();
		for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo : importInfosFromParser
				.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
			testwiseInfo.appendLineCoverageTo(mergedLineCoverageByUniformPath);
		}
		mergedLineCoverageByUniformPath.forEach(
				(originalPath, lineCoverage) -> lineCoverageInfos.add(
						new ExternalAnalysisImportInfoLineCoverage(originalPath, lineCoverage)));
		return lineCoverageInfos;
	}

	private void correctSimulinkLocations(ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// Identity-based, so findings that are equal but distinct objects are tracked separately,
		// and the contains check in relocateFindings matches only these exact objects.
		Set<DetachedFinding> findingsToRelocate = new IdentityHashSet<>();
		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			for (DetachedFinding finding : findings.getData()) {
				ElementLocation findingLocation = finding.getLocation();

				// Simulink locations can only be corrected if a qualified name is present
				if (SimulinkUtils.isSimulinkModelPath(findingLocation.getUniformPath())
						&& (findingLocation instanceof QualifiedNameLocation qualifiedNameLocation)) {
					// The location is replaced only for Simulink model paths with a qualified-name
					// location; other findings keep theirs.
					finding.setLocation(
							SimulinkFindingLocationAdjuster.correctSimulinkLocation(qualifiedNameLocation,
									simulinkModelInfoIndex));

					// A corrected location in another file means the finding no longer belongs to
					// this info and must be moved.
					if (!findings.getUniformPath().equals(finding.getLocation().getUniformPath())) {
						findingsToRelocate.add(finding);
					}
				}
			}
		}
		relocateFindings(findingsToRelocate, externalAnalysisImportInfos);
	}

	/** Relocates all of the passed {@code findings} to the file/import info matching their path. */
	private static void relocateFindings(Set<DetachedFinding> findingsToRelocate,
			ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		if (findingsToRelocate.isEmpty()) {
			return;
		}

		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);

		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			// Removes the moving findings from every info first, so none stays in its old file.
			findings.retainMatching(finding -> !findingsToRelocate.contains(finding));
		}

		// Assumes each findings info has a distinct uniform path; Collectors.toMap throws
		// IllegalStateException on duplicate keys.
		Map<String, ExternalAnalysisImportInfoFindings> pathToFindings = findingInfos.stream()
				.collect(Collectors.toMap(ExternalAnalysisImportInfo::getUniformPath, Function.identity()));

		for (DetachedFinding finding : findingsToRelocate) {
			String uniformPath = finding.getLocation().getUniformPath();
			ExternalAnalysisImportInfoFindings info = pathToFindings.get(uniformPath);
			// A missing target file gets a new empty info, which is registered in the map so later
			// findings for the same path join it.
			if (info == null) {
				info = new ExternalAnalysisImportInfoFindings(uniformPath, Collections.emptyList());
				externalAnalysisImportInfos.addInfo(info);
				pathToFindings.put(uniformPath, info);
			}
			info.addFinding(finding);
		}
	}

	/**
	 * Creates a processing step info for the current processing step.
	 */
	public static ExternalAnalysisProcessingStepInfo createStepInfo(EExternalAnalysisProcessingStatus successStatus, @Nullable Throwable error) {
		// With a null error the step takes successStatus and succeeds; otherwise it is FAILED and
		// carries the message "Fatal: " followed by the error message.
		boolean processingSuccess = error == null;
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				getStatus(successStatus, processingSuccess), processingSuccess);
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}
		return step;
	}

	private static EExternalAnalysisProcessingStatus getStatus(EExternalAnalysisProcessingStatus successStatus,
			boolean processingSuccess) {
		if (processingSuccess) {
			return successStatus;
		}
		return EExternalAnalysisProcessingStatus.FAILED;
	}

	/**
	 * Carries one successful parse result from parseReportContent to processReportsForPaths.
	 */
	private record ParsedReport(String partition, String reportPath,
								ExternalAnalysisImportInfos externalAnalysisImportInfos) {

	}

}
