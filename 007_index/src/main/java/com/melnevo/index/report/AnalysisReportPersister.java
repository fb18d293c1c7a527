/*
 * Merges changed parsed reports into stored results for each code path and passes the merged
 * results to the result processors. execute runs a fixed sequence: it resolves the report delta,
 * builds a size-bounded report cache and drops the data of code files deleted in the content
 * delta. It then handles changed reports in two batched passes, first over report names and then
 * over the uniform paths those reports touch. Extraction through ChangedPathProcessor fills the
 * step's shared state (keepExistingDataInPartition, newPartitionAndPaths, coveragePartitions,
 * types). The later deletion pass, the partition update and the final status report read that
 * state, so the phases must keep this order. Paths that still hold results get element history and
 * repository log entries, and the status of the scheduling commit records success or the error.
 */
package com.melnevo.index.report;

import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.input.FindingLocationAdjuster;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProbeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.info.IContentAdjustable;
import com.melnevo.index.external.input.info.ILineAdjustable;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CodeFileToCoverageReportIndex;
import com.melnevo.index.resource.LightTokenElementInfo;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import com.melnevo.core.findings.ILineAdjuster;
import com.melnevo.core.findings.SimpleValidLinesFilter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Analysis step that handles deletion and insertion of uniform paths from the {@link ParsedReportIndex}, updates the
 * partition indices (e.g. the {@link ExternalResultsPartitionLastUpdateIndex}) and triggers processing of those
 * uniform paths by the registered result processors.
 *
 * <p>
 * This resolves uniform paths in the {@link ExternalAnalysisImportInfo} instances by loading the
 * existing {@link ExternalAnalysisImportInfos} from the {@link ReportResultByCodePathIndex} and merges them with the new
 * results, as multiple {@link ExternalAnalysisImportInfo} instances can exist for the same path at the same time.
 *
 * <p>
 * Furthermore, this step maintains a {@link CodeFileToCoverageReportIndex}, that tracks coverage that was associated
 * with a code file.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class AnalysisReportPersister extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** How many entries do we at most process at once for any of the large indices we load. */
	@VisibleForTesting
	static int REPORT_PROCESS_CHUNK_SIZE = Integer.getInteger("com.melnevo.analysis-report.report-process-chunk-size",
			200);

	/**
	 * Used both to read the cache size and in the warning printed by checkCache, so the suggested
	 * -D flag names the same property that is read.
	 */
	private static final String REPORT_CACHE_SIZE_PROPERTY_NAME = "com.melnevo.analysis-report.report-cache-size-mb";

	/**
	 * How large the cache for {@link ParsedReportIndex.ParsedReport} should be in MB. There will be warnings printed
	 * if the persister had to query the index too often (see {@link #checkCache()}).
	 *
	 * <p>
	 * The default cache size is 1GB.
	 */
	private static final long REPORT_CACHE_SIZE_IN_MB = Long.getLong(REPORT_CACHE_SIZE_PROPERTY_NAME,
			ByteUnit.GIBIBYTES.toMebiBytes(1));

	/**
	 * Current revision of the reports; apart from resolveDelta, its reports are read through
	 * parsedReportIndexCache, which initialize creates from it.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ParsedReportIndex parsedReportIndex;

	/**
	 * Reports as they were before this revision; collectUniformPathsToUpdate reads them to find
	 * the paths and partition/path pairs that a changed or deleted report used to cover.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ParsedReportIndex previousParsedReportIndex;

	/**
	 * Keys are report names; preprocessDelta replaces it with its resolved form before anything
	 * else reads it.
	 */
	@DeltaSource(ParsedReportIndex.class)
	private KeyDelta parsedReportDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/**
	 * Only its deleted keys are used: to purge the stored results of those files and to skip their
	 * paths when collecting report entries.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/**
	 * Reverse index from a code file to the coverage reports that mention it; entries of deleted
	 * files are removed first, then associations are compared per changed report.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeFileToCoverageReportIndex codeFileToCoverageReportIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Holds the merged import infos per code path across all reports;
	 * persistExternalAnalysisImportInfos rewrites or removes the entry of each processed path.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ReportResultByCodePathIndex reportResultByCodePathIndex;

	/**
	 * Queried only for paths whose infos contain IContentAdjustable instances.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "basic-token-elements")
	public BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Queried only for paths whose infos contain ILineAdjustable instances.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/**
	 * This index, partitionIndex and methodLastTestedIndex are written only in
	 * updatePartitionData, once for each partition collected in coveragePartitions.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex partitionIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex methodLastTestedIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Shared with the processors through initSharedIndices, and receives one history entry for
	 * each path that still holds results after merging.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	/**
	 * Built in initialize from the model info index; its createFindingsAdjuster is passed to each
	 * info when the adjusted analysis result is created.
	 */
	private FindingLocationAdjuster findingLocationAdjuster;

	/**
	 * Result types seen in this run, added when a processor extracted data or deleted entries;
	 * reportStatus writes all of them into the commit status.
	 */
	private final Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);

	/**
	 * If we want to keep existing data for a partition, we do not delete file paths that are in paths from deleted
	 * uploads.
	 */
	private final Map<String, Boolean> keepExistingDataInPartition = new HashMap<>();

	/** Partitions and paths that received new result data, by import info class. */
	private final Map<Class<? extends ExternalAnalysisImportInfo>, Set<PartitionAndPath>> newPartitionAndPaths = new HashMap<>();

	/** Processes individual analysis results that are extracted from the report. */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	/** Uniform paths that are deleted in the {@link #contentDelta}. */
	private Set<String> deletedFilesInContentDelta;

	/** Partitions that were changed during processing, mapped to whether they are coverage partitions. */
	private final Map<String, Boolean> coveragePartitions = new HashMap<>();

	/** A cache for {@link ParsedReportIndex.ParsedReport}s read from the {@link #parsedReportIndex}. */
	private ParsedReportIndexCache parsedReportIndexCache;

	@Override
	public void execute() throws StorageException, ExecutionException {
		// Resolved outside the try block, so a failure here propagates without any status entry
		// being written.
		preprocessDelta();

		try {
			// Must come before anything that reads reports, because the report cache is created
			// here.
			initialize();
			// Runs before report processing because deletedFilesInContentDelta, set here, filters
			// paths during collection and during the association update.
			cleanupDeletedFiles();

			// Fills the shared maps (partitions to keep, new partition/path pairs, coverage
			// partitions, types) that the next two steps depend on.
			ProcessedReportsResult processResult = processChangedReports();

			// Needs keepExistingDataInPartition and newPartitionAndPaths from the previous step to
			// decide which removed entries are really deleted.
			cleanupRemovedReports(processResult.removedPartitionAndPaths());

			updatePartitionData();

			// Writes history only for paths that still hold infos after merging.
			processChangedPaths(processResult.addedOrChangedUniformPathDelta());

			checkCache();

			// A null error records a PROCESSED step together with every collected result type.
			reportStatus(null);
		} catch (SolmeRioException error) {
			// Library errors are recorded as a PROCESSED step that carries the error, and are
			// rethrown wrapped in a StorageException.
			reportStatus(error);
			throw new StorageException(error);
		} catch (Throwable t) {
			// Any other failure records a PROCESSING step, creating a status for the scheduling
			// commit if none exists, and is rethrown unchanged.
			reportStatusSorter(t);
			throw t;
		}
	}

	private void initialize() {
		// Sized in MB from the system property, which defaults to 1 GiB (1024 MB).
		parsedReportIndexCache = new ParsedReportIndexCache(parsedReportIndex, REPORT_CACHE_SIZE_IN_MB,
				ByteUnit.MEBIBYTES);
		processorManager.initSharedIndices(elementHistoryIndex);
		processorManager.setProjectMetaIndex(projectMetaIndex);
		findingLocationAdjuster = new FindingLocationAdjuster(simulinkModelInfoIndex);
	}

	private void checkCache() throws StorageException {
		// Warn if the cache had more misses than there are reports in the delta
		CacheStats cacheStats = parsedReportIndexCache.getCacheStats();

		// Each report in the delta is expected to miss once, when it is first loaded; more misses
		// mean reports were evicted between passes. For example, 50 changed reports that are read
		// again for each of 3 path chunks give 50 misses with a large enough cache, but up to 200
		// with a cache that is too small.
		if (cacheStats.missCount() > parsedReportDelta.size()) {

			// If the cache sizes were set correctly, this should never occur
			long requiredCacheSize = getNecessaryCacheSizeBytes();
			LOGGER.warn("Cache had more misses than expected: {}/{}. Cache stats: {}", cacheStats.missCount(),
					parsedReportDelta.size(), cacheStats.toString());
			LOGGER.warn(
					"A cache size of at least  {}MB would be required. You can set the cache size by adding -D" + REPORT_CACHE_SIZE_PROPERTY_NAME
							+ "={} in config/jvm.properties to JVM_EXTRA_ARGS.",
					ByteUnit.BYTES.toMebiBytes(requiredCacheSize),
					ByteUnit.BYTES.toMebiBytes(requiredCacheSize));
		}
	}

	/** Updates Partition Index and Partition Last Update Index. */
	private void updatePartitionData() throws StorageException {
		// A partition is flagged as coverage if any info processed for it was coverage on a code
		// path; the same scheduling commit is stored as its last update in all three indices.
		for (Map.Entry<String, Boolean> partition : coveragePartitions.entrySet()) {
			partitionIndex.addPartition(partition.getKey(), getSchedulingCommit(), partition.getValue());
			partitionLastUpdateIndex.setPartitionLastUpdated(partition.getKey(), getSchedulingCommit());
			methodLastTestedIndex.setPartitionsLastUpdated(
					partition.getKey(), getSchedulingCommit());
		}
	}

	private void processChangedPaths(Set<String> addedOrChangedUniformPathDelta) throws StorageException {
		// Write element history
		persistLogAndElementHistory(addedOrChangedUniformPathDelta);
	}

	/**
	 * Runs two passes: the first goes over report names to find the affected uniform paths and the
	 * partition/path pairs the old reports held; the second goes over those paths to merge, store
	 * and process their infos.
	 */
	private ProcessedReportsResult processChangedReports() throws ExecutionException, StorageException {
		// Synchronized sets, because the batch callbacks all add to the same collections.
		Set<String> uniformPathsToUpdate = Collections.synchronizedSet(new HashSet<>());
		Set<PartitionAndPath> removedPartitionAndPaths = Collections.synchronizedSet(new HashSet<>());

		executeInParallelBatches(parsedReportDelta.getAllKeysAsStrings(),
				updatedReportNames -> collectUniformPathsToUpdate(updatedReportNames, removedPartitionAndPaths,
						uniformPathsToUpdate));

		Set<String> addedOrChangedUniformPathDelta = Collections.synchronizedSet(new HashSet<>());
		// Copied into a list so it can be split into batches; it holds paths from both the old and
		// the new version of each changed report, so paths that lost all their data are revisited
		// as well.
		executeInParallelBatches(new ArrayList<>(uniformPathsToUpdate),
				elementsToUpdateChunk -> processUniformPathChunk(elementsToUpdateChunk,
						addedOrChangedUniformPathDelta));

		// Runs once after all chunks and asks the processors to persist what they extracted for
		// the whole delta at the scheduling commit.
		processorManager.persistAll(getSchedulingCommit());

		return new ProcessedReportsResult(removedPartitionAndPaths, addedOrChangedUniformPathDelta);
	}

	private void cleanupRemovedReports(Set<PartitionAndPath> removedPartitionAndPaths) throws StorageException {
		handleExternalAnalysisResultDeletions(removedPartitionAndPaths);
	}

	private void cleanupDeletedFiles() throws StorageException {
		// These have to be calculated before inserting report info, as they are used to filter the report paths.
		deletedFilesInContentDelta = new HashSet<>(contentDelta.getDeletedKeysAsStrings());
		removeResultsForDeletedFiles();
	}

	private void removeResultsForDeletedFiles() throws StorageException {
		// Skips the index writes when no file was deleted; otherwise it removes both the merged
		// infos and the coverage associations of those paths, so later steps need not handle them.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			reportResultByCodePathIndex.removeAnalysisResults(contentDelta.getDeletedKeysAsStrings());
			codeFileToCoverageReportIndex.removeCodePaths(contentDelta.getDeletedKeysAsStrings());
		}
	}

	private void preprocessDelta() {
		// Every later use of parsedReportDelta sees the resolved delta, which replaces the
		// injected one.
		parsedReportDelta = parsedReportIndex.resolveDelta(parsedReportDelta);
	}

	/** Checks how much space the cache should have for all current changes to work with zero misses. */
	private long getNecessaryCacheSizeBytes() throws StorageException {
		// Sums the estimated size of each added or changed report, loading them in chunks of
		// REPORT_PROCESS_CHUNK_SIZE; null values add nothing. Two reports of 300 MB and 500 MB
		// give 800 MB.
		long cacheSize = 0;

		for (List<String> chunk : Iterables.partition(parsedReportDelta.getAddedOrChangedKeysAsStrings(),
				REPORT_PROCESS_CHUNK_SIZE)) {
			List<ParsedReportIndexCache.ParsedReportWithMap> values = parsedReportIndexCache.getValues(chunk);
			for (ParsedReportIndexCache.ParsedReportWithMap value : values) {
				if (value != null) {
					cacheSize += value.getEstimatedSizeBytes();
				}
			}
		}
		return cacheSize;
	}

	private void collectUniformPathsToUpdate(List<String> updatedReportNames,
			Set<PartitionAndPath> removedPartitionAndPaths, Set<String> uniformPathsToUpdate) throws StorageException {
		// getValues returns one entry per name in the same order, and getReportOrNull yields null
		// where a report is absent, so both lists line up by index with updatedReportNames.
		List<ParsedReportIndex.ParsedReport> changedReports = CollectionUtils.map(
				parsedReportIndexCache.getValues(updatedReportNames), ParsedReportIndexCache.ParsedReportWithMap::getReportOrNull);
		// Previous versions are read directly from the previous-revision index, not through the
		// cache built on the current one.
		List<ParsedReportIndex.ParsedReport> previousReports = previousParsedReportIndex.getReports(updatedReportNames);

		// Update the reverse index from code files to coverage reports
		updateCodeFileToCoverageReportIndex(updatedReportNames, previousReports, changedReports);

		// Both current and previous versions contribute paths, so a path dropped from a report is
		// still revisited and its stale infos are cleared; only previous versions add deletion
		// candidates to removedPartitionAndPaths.
		insertPathsFromInfos(changedReports, uniformPathsToUpdate, null);
		insertPathsFromInfos(previousReports, uniformPathsToUpdate, removedPartitionAndPaths);

		Set<String> updatedReportNamesSet = new HashSet<>(updatedReportNames);
		// Each report name must appear once per batch; the assertion message lists any duplicates.
		CCSMAssert.isTrue(updatedReportNamesSet.size() == updatedReportNames.size(),
				() -> "Duplicate updated/deleted keys: %s".formatted(CollectionUtils.getDuplicates(updatedReportNames)));
	}

	private void processUniformPathChunk(List<String> elementsToUpdateChunk, Set<String> addedOrChangedUniformPathDelta)
			throws StorageException {
		// Paths missing from the content index map to null and get neither an element entry nor an
		// adjuster below.
		List<LightTokenElementInfo> currentElements = CollectionUtils.map(
				contentIndex.getTokenElements(elementsToUpdateChunk), tokenElementInfo -> {
					if (tokenElementInfo == null) {
						return null;
					}
					return new LightTokenElementInfo(tokenElementInfo);
				});

		// create mapping from the content index and create adjusters for these
		Map<String, LightTokenElementInfo> currentElementByPath = new HashMap<>();
		// Each adjuster filters lines against the current file's line count; a 120-line file gets
		// a filter for 120 lines.
		Map<String, ILineAdjuster> adjusterByPath = Maps.newHashMapWithExpectedSize(currentElements.size());
		for (LightTokenElementInfo currentElement : currentElements) {
			if (currentElement != null) {
				currentElementByPath.put(currentElement.getUniformPath(), currentElement);
				adjusterByPath.put(currentElement.getUniformPath(),
						new SimpleValidLinesFilter(StringUtils.countLines(currentElement.getText())));
			}
		}

		List<String> allUpdatedReportNames = parsedReportDelta.getAllKeysAsStrings();
		// Every path of the chunk gets an entry with the infos of all changed reports stripped
		// out; the loop below adds back those reports' current infos, so the infos of a deleted
		// report simply disappear.
		Map<String, ExternalAnalysisImportInfos> resultsByCodePath = loadAndFilterImportInfos(elementsToUpdateChunk,
				new HashSet<>(allUpdatedReportNames));

		// Add the infos of the updated reports for the chunked uniform paths (`elementsToUpdateChunk`) to
		// `resultsByCodePath` and adjust the locations.
		for (List<String> updatedReportNames : Iterables.partition(allUpdatedReportNames, REPORT_PROCESS_CHUNK_SIZE)) {
			List<ParsedReportIndexCache.ParsedReportWithMap> changedReports = parsedReportIndexCache.getValues(
					updatedReportNames);

			CollectionUtils.forEach(updatedReportNames, changedReports, (reportName, report) -> {
				processReport(reportName, report, currentElementByPath, adjusterByPath, resultsByCodePath);
			});
		}

		persistExternalAnalysisImportInfos(addedOrChangedUniformPathDelta, resultsByCodePath);
	}

	/**
	 * Compares associations per report. If report R used to cover x and y and now covers y and z,
	 * then (y,R) and (z,R) are inserted and only (x,R) is removed. If x was deleted in the content
	 * delta, its association is already gone and is dropped from the removal set.
	 */
	private void updateCodeFileToCoverageReportIndex(List<String> changedReportPaths,
			List<ParsedReportIndex.ParsedReport> previousReports,
			List<ParsedReportIndex.ParsedReport> changedReports) throws StorageException {
		Set<CodeFileToCoverageReportIndex.CodeFileToCoverageReportAssociation> associationsToAdd = new HashSet<>();
		Set<CodeFileToCoverageReportIndex.CodeFileToCoverageReportAssociation> associationsToRemove = new HashSet<>();

		// The three lists are aligned by index; a null on either side means the report did not
		// exist in that revision.
		for (int i = 0; i < changedReports.size(); i++) {
			if (changedReports.get(i) != null) {
				associationsToAdd.addAll(
						extractCodeFileToCoverageReportAssociations(changedReportPaths.get(i), changedReports.get(i)));
			}

			if (previousReports.get(i) != null) {
				associationsToRemove.addAll(
						extractCodeFileToCoverageReportAssociations(changedReportPaths.get(i), previousReports.get(i)));
			}
		}

		// Associations of code paths deleted in this revision (indicated by the content delta) have already been
		// removed.
		associationsToRemove.removeIf(association -> deletedFilesInContentDelta.contains(association.codePath()));

		// Exclude associations that are still in use.
		associationsToRemove.removeAll(associationsToAdd);

		// Inserting before removing cannot drop a new association, because the removal set
		// excludes every added one.
		codeFileToCoverageReportIndex.insertAssociations(associationsToAdd);
		codeFileToCoverageReportIndex.removeAssociations(associationsToRemove);
	}

	private static Collection<CodeFileToCoverageReportIndex.CodeFileToCoverageReportAssociation> extractCodeFileToCoverageReportAssociations(
			String reportPath, ParsedReportIndex.ParsedReport report) {
		// Each association carries the report's connector id as well as the code path and the
		// report path.
		return CollectionUtils.map(extractCodePathsForCoverageData(report),
				codePath -> new CodeFileToCoverageReportIndex.CodeFileToCoverageReportAssociation(codePath, reportPath,
						report.connectorId()));
	}

	/**
	 * Returns a set of uniform paths that are associated with coverage data in the report.
	 */
	private static Set<String> extractCodePathsForCoverageData(ParsedReportIndex.ParsedReport report) {
		// Line and probe coverage of the same path collapse into one entry.
		Set<String> result = new HashSet<>();
		result.addAll(CollectionUtils.map(report.importInfos().filterByType(ExternalAnalysisImportInfoLineCoverage.class),
				ExternalAnalysisImportInfo::getUniformPath));
		result.addAll(CollectionUtils.map(report.importInfos().filterByType(ExternalAnalysisImportInfoProbeCoverage.class),
				ExternalAnalysisImportInfo::getUniformPath));
		return result;
	}

	private static void processReport(
			String reportName, ParsedReportIndexCache.ParsedReportWithMap report,
			Map<String, LightTokenElementInfo> currentElementByPath,
			Map<String, ILineAdjuster> adjusterByPath,
			Map<String, ExternalAnalysisImportInfos> resultsByCodePath) {
		// A null report was deleted; loadAndFilterImportInfos already filtered out its old infos,
		// so it contributes nothing.
		if (report == null) {
			return;
		}
		Map<String, List<ExternalAnalysisImportInfo<?>>> importInfosByUniformPath = report.importInfosByUniformPath();
		for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : importInfosByUniformPath.entrySet()) {
			String codePath = entry.getKey();
			ExternalAnalysisImportInfos externalAnalysisImportInfos = resultsByCodePath.get(codePath);
			// Only paths of the current chunk have an entry; other paths are left to the chunk
			// that holds them.
			if (externalAnalysisImportInfos == null) {
				continue;
			}
			boolean foundCurrentElement = currentElementByPath.get(codePath) != null;
			for (ExternalAnalysisImportInfo<?> externalAnalysisImportInfo : entry.getValue()) {
				// Tagging each info with its report name lets a later run remove exactly this
				// report's infos when the report changes again.
				externalAnalysisImportInfo.setReportUniformPath(reportName);
				// Locations are adjusted only when the file exists in the content index; otherwise
				// the infos are stored unadjusted.
				if (foundCurrentElement) {
					adjustLocations(externalAnalysisImportInfo, adjusterByPath.get(codePath),
							currentElementByPath.get(codePath));
				}
				externalAnalysisImportInfos.addInfo(externalAnalysisImportInfo);
			}
		}
	}

	private Map<String, ExternalAnalysisImportInfos> loadAndFilterImportInfos(List<String> uniformPathsToUpdate,
			Set<String> changedReportPaths) throws StorageException {
		// Relies on results that line up with the input list; a missing entry becomes an empty
		// ExternalAnalysisImportInfos, so every path ends up in the map.
		List<ExternalAnalysisImportInfos> analysisImportInfosList = reportResultByCodePathIndex.getAnalysisResults(
				uniformPathsToUpdate);

		Map<String, ExternalAnalysisImportInfos> resultsByCodePath = new HashMap<>();
		for (int i = 0; i < uniformPathsToUpdate.size(); i++) {
			ExternalAnalysisImportInfos externalAnalysisImportInfos = Optional.ofNullable(
					analysisImportInfosList.get(i)).orElse(new ExternalAnalysisImportInfos());
			// Remove infos that are part of the changed reports.
			externalAnalysisImportInfos.removeIf(info -> changedReportPaths.contains(info.getReportUniformPath()));
			resultsByCodePath.put(uniformPathsToUpdate.get(i), externalAnalysisImportInfos);
		}
		return resultsByCodePath;
	}

	private static void adjustLocations(
			ExternalAnalysisImportInfo<?> info, ILineAdjuster adjuster, LightTokenElementInfo currentElement) {
		// Infos of other types pass through without adjustment.
		if (info instanceof ExternalAnalysisImportInfoLineCoverage) {
			// Adjust line based coverage to the lines of the current file content
			((ExternalAnalysisImportInfoLineCoverage) info).adjustCoverage(adjuster, currentElement.getUniformPath());
		} else if (info instanceof ExternalAnalysisImportInfoFindings infoFindings) {
			// Adjust code line positions to the current file content
			infoFindings.adjustFindings(adjuster);

			// Only keep findings that match the filter deletions of the current file content
			infoFindings.retainMatching(FindingsDeletionFilterUtils.createDeletionFilter(
					currentElement.getFilterDeletions(), currentElement.getText().length()));
		}
	}

	private void insertPathsFromInfos(List<ParsedReportIndex.ParsedReport> reportValues,
			Set<String> uniformPathsToUpdate, @Nullable Set<PartitionAndPath> partitionAndPaths) {
		// Skips null reports and paths deleted in the content delta, whose data
		// cleanupDeletedFiles has already removed.
		reportValues.stream().filter(Objects::nonNull).map(report -> report.importInfos().getInfos())
				.flatMap(Collection::stream).filter(entry -> !deletedFilesInContentDelta.contains(entry.getUniformPath()))
				.forEach(entry -> {
					uniformPathsToUpdate.add(entry.getUniformPath());
					// Null for current reports, so only entries from previous versions become
					// deletion candidates.
					if (partitionAndPaths != null) {
						partitionAndPaths.add(new PartitionAndPath(entry.getPartition(), entry.getUniformPath()));
					}
				});
	}

	private void persistExternalAnalysisImportInfos(Set<String> addedOrChangedCodePathsDelta,
			Map<String, ExternalAnalysisImportInfos> resultsByCodePath) throws StorageException {
		PairList<String, ExternalAnalysisImportInfos> newValues = new PairList<>();
		List<String> toDelete = new ArrayList<>();
		for (Map.Entry<String, @Nullable ExternalAnalysisImportInfos> entry : resultsByCodePath.entrySet()) {
			String codePath = entry.getKey();
			if (entry.getValue() == null) {
				continue;
			}
			ExternalAnalysisImportInfos importInfo = entry.getValue();
			// An empty set means no remaining report provides data for this path, so its stored
			// entry is removed instead of written.
			if (importInfo.isEmpty()) {
				toDelete.add(codePath);
				continue;
			}
			newValues.add(codePath, importInfo);
			// Only paths that still hold infos reach the delta used for element history.
			addedOrChangedCodePathsDelta.add(codePath);
		}

		// Processors run only for written entries; data of removed paths is handled by the
		// deletion pass through the removed partition/path pairs.
		if (!newValues.isEmpty()) {
			reportResultByCodePathIndex.setAnalysisResults(newValues);
			processChangedExternalAnalysisInfos(newValues);
		}
		if (!toDelete.isEmpty()) {
			reportResultByCodePathIndex.removeAnalysisResults(toDelete);
		}
	}

	private void reportStatusSorter(Throwable error) throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = statusIndex.getStatus(getSchedulingCommit());
		// Unlike reportStatus, a missing status is replaced by a fresh one for the scheduling
		// commit, so the failure is still recorded.
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus, () -> new ExternalAnalysisStatusInfo(
				getSchedulingCommit(), false, 0L));

		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator.createStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSING, error
		);
		status.addProcessingStep(step);
		statusIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Each path gets one history entry and one log entry of the external-analysis kind at the
	 * scheduling commit; an empty set leads to calls with empty collections.
	 */
	private void persistLogAndElementHistory(Set<String> addedOrChangedDelta) throws StorageException {
		PairList<String, ElementHistoryEntry> elements = new PairList<>();
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();

		for (String codePath : addedOrChangedDelta) {
			elements.add(codePath, new ElementHistoryEntry(
					EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD, getSchedulingCommit(),
					EChangeEntryOrigin.EXTERNAL_UPLOAD));
			logFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(),
					UniformPathCompatibilityUtil.convert(codePath), ECommitType.EXTERNAL_ANALYSIS, null, false));
		}

		logFileIndex.insertEntries(logFileEntries);
		elementHistoryIndex.insertAndMergeHistoryEntries(elements);
	}

	private void reportStatus(@Nullable Throwable error) throws StorageException {
		if (error != null) {
			LOGGER.error(error.toString(), error);
		}

		ExternalAnalysisStatusInfo oldStatus = statusIndex.getStatus(getSchedulingCommit());
		if (oldStatus == null) {
			// Nothing to update if there is no status for the scheduling commit
			return;
		}

		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus, () -> {
			return CCSMAssert.fail("Should never happen");
		});

		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator
				.createStepInfo(EExternalAnalysisProcessingStatus.PROCESSED, error);
		status.addProcessingStep(step);
		// Adds every result type collected during extraction and deletion.
		types.forEach(status::addType);
		statusIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Synchronized, so calls from different chunks cannot run processors and update the shared
	 * maps at the same time.
	 */
	private synchronized void processChangedExternalAnalysisInfos(
			PairList<String, ExternalAnalysisImportInfos> changedValues) throws StorageException {
		try {
			List<String> changedPaths = changedValues.extractFirstList();
			List<ExternalAnalysisImportInfos> changedInfos = changedValues.extractSecondList();

			// Token elements are loaded only for paths whose infos include an IContentAdjustable,
			// and line infos only for paths with an ILineAdjustable; other paths find no entry in
			// these lookups.
			Map<String, BasicTokenElementInfo> basicTokenElementLookup = buildElementLookupByInstanceType(changedPaths,
					changedInfos, IContentAdjustable.class, basicTokenElementIndex::getTokenElementsByPath);
			Map<String, TokenElementLineInfo> lineInfoElementLookup = buildElementLookupByInstanceType(changedPaths,
					changedInfos, ILineAdjustable.class, tokenElementLineInfoIndex::getLineInfosByPaths);

			// The report commit is the scheduling commit itself.
			CommitDescriptor reportForCommit = getSchedulingCommit();
			// The processor gets the step's own maps and sets, so what it records is seen by
			// handleExternalAnalysisResultDeletions, updatePartitionData and reportStatus.
			ChangedPathProcessor changedPathProcessor = new ChangedPathProcessor(keepExistingDataInPartition,
					getSchedulingCommit(), reportForCommit, types, newPartitionAndPaths, findingLocationAdjuster,
					coveragePartitions);

			for (int i = 0; i < changedValues.size(); i++) {
				processExternalAnalysisInfosForPath(
						changedValues.getFirst(i),
						changedValues.getSecond(i),
						basicTokenElementLookup,
						lineInfoElementLookup,
						changedPathProcessor);
			}
		} catch (SolmeRioException e) {
			throw new StorageException("Problem loading content for paths " + changedValues.extractFirstList(), e);
		}
	}

	/**
	 * Iterates through all {@link ExternalAnalysisImportInfos} for a path, finds a suitable
	 * {@link ExternalAnalysisResultProcessorBase}, and delegates processing to
	 * {@link ChangedPathProcessor#processChangedPath}.
	 */
	private void processExternalAnalysisInfosForPath(String path,
			ExternalAnalysisImportInfos analysisImportInfos,
			Map<String, BasicTokenElementInfo> basicTokenElementLookup,
			Map<String, TokenElementLineInfo> lineInfoElementLookup, ChangedPathProcessor changedPathProcessor)
			throws SolmeRioException {

		// A null entry is logged and skipped rather than failing the whole batch.
		if (analysisImportInfos == null) {
			LOGGER.error("Skipping change entry due to missing report information for path '{}'.", path);
			return;
		}

		// Either lookup yields null when its index was not queried for this path.
		BasicTokenElementInfo content = basicTokenElementLookup.get(path);
		TokenElementLineInfo tokenElementLineInfo = lineInfoElementLookup.get(path);
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(path);

		for (ExternalAnalysisImportInfo<?> info : analysisImportInfos) {
			// The processor is chosen by the concrete class of each info, so one path can be
			// handled by several processors.
			ExternalAnalysisResultProcessorBase processor = processorManager.getProcessorForImportClass(
					info.getClass());
			if (!processor.isRelevantPath(uniformPath)) {
				continue;
			}

			// Infos that need content or line data that was not found are logged and skipped, and
			// the path's other infos are still processed.
			if (!ExternalAnalysisImportInfo.hasRequiredDataForAdjustment(content, tokenElementLineInfo, info)) {
				LOGGER.error(
						"Skipping change entry due to missing file content: {}. " +
								"The class {} expects the file's content to be not null.",
						path, info.getClass().getSimpleName());
				continue;
			}

			changedPathProcessor.processChangedPath(info, processor, content, tokenElementLineInfo);
		}
	}

	/// Builds a lookup map of token elements for paths whose `ExternalAnalysisImportInfos` contain elements of the
	/// specified type.
	private static <T> Map<String, T> buildElementLookupByInstanceType(List<String> changedPaths,
			List<ExternalAnalysisImportInfos> importInfos, Class<?> clazz,
			FunctionWithException<List<String>, Map<String, T>, StorageException> indexFunction) throws StorageException {
		// For paths a and b where only a's infos contain an instance of clazz, the index is
		// queried for [a] alone; if none match, it is called with an empty list.
		List<String> contentAdjustablePaths = new ArrayList<>();
		CollectionUtils.forEach(changedPaths, importInfos, (path, infos) -> {
			if (infos.containsInstancesOf(clazz)) {
				contentAdjustablePaths.add(path);
			}
		});
		return indexFunction.apply(contentAdjustablePaths);
	}

	private void handleExternalAnalysisResultDeletions(
			Set<PartitionAndPath> removedPartitionAndPaths) throws StorageException {
		// Filter all partitions from the removed paths, for which the existing data should be kept for,
		// as those still contain relevant data
		Set<PartitionAndPath> entriesToHandle = removedPartitionAndPaths.stream()
				.filter(entry -> !keepExistingDataInPartition.getOrDefault(entry.getPartition(), false))
				.collect(Collectors.toSet());

		// Each supported import info class is handled with its own processor and its own set of
		// paths that received new data.
		for (Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass : processorManager.getSupportedExternalAnalysisImportInfoClasses()) {
			ExternalAnalysisResultProcessorBase processor = processorManager.getProcessorForImportClass(
					importInfoClass);

			// Only delete removed entries that did not receive new data and are relevant for this processor
			Set<PartitionAndPath> entriesToRemoveForSpecificProcessor = new HashSet<>();
			for (PartitionAndPath removedEntry : entriesToHandle) {
				// An entry that received new data of this class in this run is kept, even though
				// an old report version listed it.
				if (newPartitionAndPaths.getOrDefault(importInfoClass, new HashSet<>()).contains(removedEntry)) {
					continue;
				}
				if (!processor.isRelevantPath(UniformPathCompatibilityUtil.convert(removedEntry.getUniformPath()))) {
					continue;
				}
				entriesToRemoveForSpecificProcessor.add(removedEntry);
			}
			// Called even with an empty set; the result type is recorded only when something was
			// deleted.
			processor.processDeleted(entriesToRemoveForSpecificProcessor, getSchedulingCommit());

			if (!entriesToRemoveForSpecificProcessor.isEmpty()) {
				types.add(processor.getResultType());
			}
		}
	}

	/**
	 * Carries the outcome of processChangedReports to the deletion step and the history step.
	 */
	private record ProcessedReportsResult(Set<PartitionAndPath> removedPartitionAndPaths,
										  Set<String> addedOrChangedUniformPathDelta) {
	}

	/**
	 * Processes the extracted ExternalAnalysisImportInfo for a given uniform path.
	 */
	@VisibleForTesting
	record ChangedPathProcessor(Map<String, Boolean> keepExistingDataInPartition, CommitDescriptor schedulingCommit,
								CommitDescriptor reportForCommit, Set<EExternalAnalysisResultType> types,
								Map<Class<? extends ExternalAnalysisImportInfo>, Set<PartitionAndPath>> newPartitionAndPaths,
								FindingLocationAdjuster findingLocationAdjuster, Map<String, Boolean> partitions) {

		/**
		 * Processes an externalAnalysis import info and extracts all relevant data.
		 */
		public void processChangedPath(ExternalAnalysisImportInfo<?> info, ExternalAnalysisResultProcessorBase processor,
									   BasicTokenElementInfo content, TokenElementLineInfo tokenElementLineInfo)
				throws SolmeRioException {
			String partition = info.getPartition();
			String stringUniformPath = info.getUniformPath();
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(stringUniformPath);
			// Content and line info may be null when the info needs neither of them.
			ExternalAnalysisResult<?> analysisResult = getExternalAnalysisResult(
					content, tokenElementLineInfo, info, stringUniformPath
			);

			// This code only ever sets the flag to true, so once a partition is marked, its old
			// entries are not deleted in this run.
			if (processor.isPartOfPartialReport(partition, analysisResult)) {
				// Partial reports keep the existing data of their partition
				keepExistingDataInPartition.put(partition, true);
			}

			boolean containsResultData = processor.extract(
					partition, uniformPath, analysisResult, schedulingCommit, reportForCommit, content
			);

			// Only extracted data counts; an info that yields nothing leaves its partition/path
			// pair as a deletion candidate.
			if (containsResultData) {
				// Only record result types and paths for which new data was extracted
				types.add(processor.getResultType());
				newPartitionAndPaths.computeIfAbsent(info.getClass(), key -> new HashSet<>())
						.add(new PartitionAndPath(partition, stringUniformPath));
			}

			// Merged with OR: a partition first seen with a non-coverage result (false) and then
			// with coverage on a code path (true) ends up true, and later results keep it true.
			boolean isCoveragePartition = EExternalAnalysisResultType.TEST_COVERAGE_UPLOAD_TYPES.contains(
					processor.getResultType()) && uniformPath.isCodePath();
			partitions.merge(partition, isCoveragePartition, (a, b) -> a || b);
		}

		private ExternalAnalysisResult<?> getExternalAnalysisResult(BasicTokenElementInfo content,
																	TokenElementLineInfo tokenElementLineInfo,
																	ExternalAnalysisImportInfo<?> info, String uniformPath)
				throws SolmeRioException {
			// Adjusters for findings and dependencies are passed as factories, which the info
			// applies during adjustment.
			ExternalAnalysisResult<?> analysisResult =
					info.createAdjustedAnalysisResult(
							content,
							tokenElementLineInfo,
							uniformPath,
							findingLocationAdjuster::createFindingsAdjuster,
							IntegrateImportedAnalysisResultsTrigger::createDependencyAdjuster
					);

			// Copies the upload commit timestamp from the import info onto the line coverage
			// result data; the cast expects such a result to come from a line coverage import
			// info.
			if (analysisResult instanceof ExternalAnalysisResultLineCoverage) {
				LineCoverageInfo resultData = ((ExternalAnalysisResultLineCoverage) analysisResult).getData();
				resultData.setUploadCommitTimestamp(((ExternalAnalysisImportInfoLineCoverage) info).getData()
						.getUploadCommitTimestamp());
			}

			return analysisResult;
		}

	}

}
