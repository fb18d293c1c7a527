package com.melnevo.index.report;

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
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.Serial;
import java.io.Serializable;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Build step that integrates report contents into the
 * {@link ParsedReportIndex} index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class AnalysisReportIntegrator extends AnalysisReportIntegratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String DEFAULT_PARTITION = "external-data-imported-from-repository";

	public static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING = "disable-plausibility-check";

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private GeneralReportContentIndex reportContentIndex;

	@DeltaSource(GeneralReportContentIndex.class)
	private KeyDelta reportContentDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParsedReportIndex parsedReportIndex;

	/**
	 * We use this index to correct the Simulink locations of external findings
	 * to the locations we detect.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** If set, path mapping plausibility checks are disabled. */
	@StepParameter(DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING)
	private boolean disablePlausibilityCheckForPathMapping;

	/**
	 * Partitions that received at least one successfully parsed report in this run; only these are
	 * pruned when partition preservation is enabled.
	 */
	private final Set<String> updatedPartitions = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Synchronized because batches run in parallel and each batch adds the partitions and formats
	 * of all its contents, including reports that fail to parse.
	 */
	private final Set<String> allReportPartitions = Collections.synchronizedSet(new HashSet<>());
	private final Set<EReportFormat> allReportFormats = Collections.synchronizedSet(EnumSet.noneOf(EReportFormat.class));

	@Override
	public void executeReportIntegration() throws StorageException, ExecutionException {
		// Only added or changed reports are parsed here; deleted keys are handled afterwards by
		// removeDeletedReports.
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();

		// Initialize TokenElementIndexCache with empty new paths list since we don't have newly added git paths
		// in analysis report integration context (only report changes)
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex,
				Collections.emptyList());

		try {
			// The batch size of one parses and stores each changed report on its own, so one large
			// report does not hold a batch of others.
			executeInParallelBatches(changedPaths, uniformPaths -> processReportsForPaths(tokenElementIndexCache,
					uniformPaths), 1);
			removeDeletedReports();
			// Status is recorded once for the whole run with the partitions and formats collected
			// across all batches.
			reportStatus(null, allReportPartitions, allReportFormats,
					getSchedulingCommit(), statusIndex);
		} catch (Throwable t) {
			// A failure is recorded in the status index before being rethrown, so the commit shows
			// a failed step and not a missing one.
			reportStatus(t, allReportPartitions, allReportFormats,
					getSchedulingCommit(), statusIndex);
			throw t;
		}
	}

	/**
	 * Parses the reports for the given uniform paths using the given cache and
	 * stores them in the index.
	 */
	private void processReportsForPaths(
			TokenElementIndexCache tokenElementIndexCache,
			List<String> changedPaths
	) throws StorageException {
		PairList<String, ParsedReportIndex.ParsedReport> parsedReports = parseReportContents(tokenElementIndexCache, changedPaths);

		// Store parsed reports of this batch in the index
		if (!parsedReports.isEmpty()) {
			parsedReportIndex.setReports(parsedReports);
		}
	}

	private @NonNull PairList<String, ParsedReportIndex.ParsedReport> parseReportContents(
			TokenElementIndexCache tokenElementIndexCache,
			List<String> changedPaths
	) throws StorageException {
		// The contents list is read by index below, so it is expected to line up one to one with
		// changedPaths.
		List<ReportContentIndexBase.ReportContent> contents = reportContentIndex.getReportContents(changedPaths);

		for (ReportContentIndexBase.ReportContent content : contents) {
			// Partitions and formats are collected before parsing, so a report that fails to parse
			// still appears in the status entry.
			allReportPartitions.add(content.getPartitionOrElse(DEFAULT_PARTITION));
			allReportFormats.add(content.format);
		}

		PairList<String, ParsedReportIndex.ParsedReport> parsedReports = new PairList<>();
		for (int i = 0; i < changedPaths.size(); i++) {
			String reportPath = changedPaths.get(i);
			ReportContentIndexBase.ReportContent reportContent = contents.get(i);
			try {
				// A parse failure is caught per report, so the other reports of the batch are
				// still stored.
				Optional<ExternalAnalysisImportInfos> optionalImportInfos = parseReport(reportPath, reportContent, tokenElementIndexCache, disablePlausibilityCheckForPathMapping);
				optionalImportInfos.ifPresent(importInfos -> parsedReports.add(reportPath, new ParsedReportIndex.ParsedReport(importInfos, reportContent.connectorId)));
			} catch (ReportParserException e) {
				// Each failed report adds its own failed step to the status of the scheduling
				// commit, on top of the single step written at the end of the run.
				reportStatus(e, allReportPartitions, allReportFormats,
						getSchedulingCommit(), statusIndex);
				LOGGER.atError().withThrowable(e).log("Failed to parse report '{}'. Skipping this report.",
						reportPath);
				// we log and continue working on other reports. This does NOT stop analysis for other reports.
			}
		}
		return parsedReports;
	}

	/** Removes all reports that no longer exist from the {@link ParsedReportIndex}. */
	private void removeDeletedReports() throws StorageException {
		// The marker in the meta index selects the deletion policy: with it, reports vanish only
		// from partitions that got new uploads; without it, only keys deleted in the delta are
		// removed.
		if (PreservePartitionsWithoutNewUploadsEnablementMarker.isPreservePartitionsWithoutNewUploadsEnabled(
				metaIndex)) {
			parsedReportIndex.removeReports(computeMissingReportsForChangedPartitionsOnly());
		} else {
			parsedReportIndex.removeReports(computeMissingReportsForAllPartitions());
		}
	}

	/**
	 * Computes the deleted reports based on the delta.
	 */
	private List<String> computeMissingReportsForAllPartitions() {
		return reportContentDelta.getDeletedKeysAsStrings();
	}

	/**
	 * Computes deleted reports only from partitions which got new report files
	 * uploaded and only if no report from this partition was added or changed in
	 * the updated delta.
	 */
	private List<String> computeMissingReportsForChangedPartitionsOnly() throws StorageException {
		// A set, because the same report path can show up for more than one updated partition.
		Set<String> reportsToDelete = new HashSet<>();
		for (String updatedPartition : updatedPartitions) {
			Set<String> allReportsPathsInPartition = parsedReportIndex.getAllReportsForPartition(updatedPartition).orElseGet(Collections::emptySet);
			for (String reportPath : allReportsPathsInPartition) {
				// Any report of an updated partition that was not re-uploaded in this delta counts
				// as missing, even if its content key still exists.
				if (!reportContentDelta.getAddedOrChangedKeysAsStrings().contains(reportPath)) {
					reportsToDelete.add(reportPath);
				}
			}
		}
		return new ArrayList<>(reportsToDelete);
	}

	/**
	 * Records the outcome of external analysis processing for a certain commit.
	 *
	 * @param error     the error if the processing failed, otherwise null.
	 * @param partitions the partitions for which external analysis was processed.
	 * @param formats   the report formats part of the external analysis.
	 * @param commit    the commit the processing was executed for.
	 * @param statusIndex the index to store the analysis
	 * @throws StorageException              when the analysis outcome could not be stored.
	 */
	static void reportStatus(Throwable error, Set<String> partitions,
			Set<EReportFormat> formats,
			CommitDescriptor commit, ExternalAnalysisStatusIndex statusIndex)
			throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = statusIndex.getStatus(commit);
		// The old status is copied or, if there is none, replaced by a fresh entry, and then
		// written back with the old value attached, so the update is made relative to what was
		// read.
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> new ExternalAnalysisStatusInfo(commit, false, 0L));
		status.addPartitions(partitions);

		ExternalAnalysisProcessingStepInfo step = createStepInfo(
				EExternalAnalysisProcessingStatus.QUEUED, error);
		step.addMessage("Formats: " + StringUtils.concat(formats, ", "));
		status.addProcessingStep(step);

		statusIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Parses the given report contents, which are at the given path, and returns
	 * the extracted data.
	 */
	private Optional<ExternalAnalysisImportInfos> parseReport(String reportPath,
			ReportContentIndexBase.ReportContent reportContent,
			TokenElementIndexCache tokenElementIndexCache,
			boolean disablePlausibilityCheck) throws ReportParserException {
		IReportParser parser = createAndInitParser(reportContent, tokenElementIndexCache, disablePlausibilityCheck);
		parser.parse(reportContent, reportPath);

		ExternalAnalysisImportInfos importInfosFromParser = parser.getInfos();
		ExternalAnalysisImportInfos processedImportInfos = new ExternalAnalysisImportInfos();
		// Parser infos are copied into a new container so that derived line coverage can be added
		// without changing the parser's own result.
		importInfosFromParser.getInfos().forEach(
				processedImportInfos::addInfo);

		// This must run before the timestamp loop, so that line coverage derived from test-wise
		// coverage also gets the upload timestamp.
		convertTestWiseToLineCoverage(importInfosFromParser, processedImportInfos);

		for (ExternalAnalysisImportInfoLineCoverage info : processedImportInfos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
			info.getData().setUploadCommitTimestamp(getSchedulingCommit().getTimestamp());
		}

		correctSimulinkLocations(processedImportInfos);

		String partition = reportContent.getPartitionOrElse(DEFAULT_PARTITION);
		// Recorded here, after a successful parse, so a report that fails to parse never marks its
		// partition as updated.
		updatedPartitions.add(partition);
		for (ExternalAnalysisImportInfo<?> info : processedImportInfos.getInfos()) {
			info.setPartition(partition);
		}

		return Optional.of(processedImportInfos);
	}

	/**
	 * Merges and converts the test-wise coverage recorded in
	 * {@link ExternalAnalysisImportInfoMultiFileRangeCoverage} into
	 * {@link ExternalAnalysisImportInfoLineCoverage}.
	 */
	private static void convertTestWiseToLineCoverage(ExternalAnalysisImportInfos importInfosFromParser,
			ExternalAnalysisImportInfos processedImportInfos) {
		// Several test-wise infos that touch the same original path are merged into a single line
		// coverage entry for that path.
		Map<String, LineCoverageInfo> aggregatedLineCoverageByOriginalPath = new HashMap<>();
		for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo : importInfosFromParser
				.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
			testwiseInfo.appendLineCoverageTo(aggregatedLineCoverageByOriginalPath);
		}
		aggregatedLineCoverageByOriginalPath.forEach((originalPath, lineCoverage) -> processedImportInfos
												.addInfo(
														new ExternalAnalysisImportInfoLineCoverage(originalPath, lineCoverage)));
	}

	/**
	 * Corrects Simulink findings' locations.
	 */
	private void correctSimulinkLocations(ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// Identity-based, so that two findings which are equal but distinct objects are both moved
		// and neither is wrongly removed.
		Set<DetachedFinding> findingsToRelocate = new IdentityHashSet<>();
		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			for (DetachedFinding finding : findings.getData()) {
				ElementLocation findingLocation = finding.getLocation();
				// Only Simulink model paths with qualified-name locations are corrected; every
				// other finding keeps its location.
				if (SimulinkUtils.isSimulinkModelPath(findingLocation.getUniformPath())
								&& findingLocation instanceof QualifiedNameLocation) {
					finding.setLocation(SimulinkFindingLocationAdjuster.correctSimulinkLocation(
							(QualifiedNameLocation) findingLocation,
							simulinkModelInfoIndex));
					// Only findings whose corrected path differs from the path of their containing
					// info have to move to another info.
					if (!findings.getUniformPath().equals(finding.getLocation().getUniformPath())) {
						findingsToRelocate.add(finding);
					}
				}
			}
		}

		relocateFindings(findingsToRelocate, externalAnalysisImportInfos);
	}

	/** Relocates the given findings. */
	private static void relocateFindings(Set<DetachedFinding> findingsToRelocate,
			ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		if (findingsToRelocate.isEmpty()) {
			return;
		}

		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);

		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			// Moved findings are first removed from every info; otherwise they would remain at
			// their old path as well.
			findings.retainMatching(finding -> !findingsToRelocate.contains(finding));
		}

		// toMap throws on duplicate keys, so each findings info in the container is expected to
		// have a distinct uniform path.
		Map<String, ExternalAnalysisImportInfoFindings> pathToFindings = findingInfos.stream().collect(
				Collectors.toMap(ExternalAnalysisImportInfoFindings::getUniformPath, Function.identity()));

		for (DetachedFinding finding : findingsToRelocate) {
			String uniformPath = finding.getLocation().getUniformPath();
			ExternalAnalysisImportInfoFindings info = pathToFindings.get(uniformPath);
			if (info == null) {
				// If no info exists for the target path, an empty one is created and registered,
				// so later findings for the same path are added to it.
				info = new ExternalAnalysisImportInfoFindings(uniformPath, Collections.emptyList());
				externalAnalysisImportInfos.addInfo(info);
				pathToFindings.put(uniformPath, info);
			}
			info.addFinding(finding);
		}
	}

	/**
	 * Creates a processing step info for the status index.
	 */
	public static ExternalAnalysisProcessingStepInfo createStepInfo(
			EExternalAnalysisProcessingStatus successStatus, @Nullable Throwable error) {
		boolean processingSuccess = error == null;
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				getStatus(successStatus, processingSuccess), processingSuccess);
		if (error != null) {
			// Only the message of the error is recorded, not its stack trace; a null message gives
			// "Fatal: null".
			step.addMessage("Fatal: " + error.getMessage());
		}
		return step;
	}

	/** Returns the proper status based on the processing success. */
	private static EExternalAnalysisProcessingStatus getStatus(
			EExternalAnalysisProcessingStatus successStatus, boolean processingSuccess) {
		if (processingSuccess) {
			return successStatus;
		}
		return EExternalAnalysisProcessingStatus.FAILED;
	}

	/**
	 * Marker, if external analysis (or rather, only the report integration) should
	 * preserve all report files that are not explicitly set by a new upload.
	 *
	 * <p>If this marker is present, only reports of partitions that received new
	 * uploads are removed when they are not part of the current delta. Otherwise,
	 * reports deleted in the delta are removed.
	 */
	public record PreservePartitionsWithoutNewUploadsEnablementMarker() implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		private static boolean isPreservePartitionsWithoutNewUploadsEnabled(MetaIndex metaIndex)
				throws StorageException {
			// The marker only needs to be present; its value carries no data.
			return metaIndex.getValue(PreservePartitionsWithoutNewUploadsEnablementMarker.class) != null;
		}
	}
}
