/*
 * Integrates parsed external analysis report uploads into the project's indexes for the commit
 * being analyzed. `execute` runs a fixed pipeline. First it splits the known partitions into those
 * uploaded at this commit's timestamp and all others. Then it tells processors about deleted
 * files, folds the file content delta into the changed-files index, and computes a per-partition
 * report delta. From that delta it extracts results for added or changed import infos, persists
 * them, removes deleted import infos, and updates partition metadata, history and status. The
 * processor manager holds extracted results until `persistAll`. A striped lock serializes
 * extraction for processors that are not thread-safe.
 */
package com.melnevo.index.report;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Striped;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsDeletionFilter;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.input.FindingLocationAdjuster;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.input.info.EExternalAnalysisImportInfoType;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.IContentAdjustable;
import com.melnevo.index.external.result.ExternalAnalysisResult;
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
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testimpact.TestExecutionMergeBarrierIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ILineAdjuster;
import org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
@NullMarked
public class AnalysisReportPersister extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of uniform paths processed together in one parallel batch. */
	private static final int UNIFORM_PATH_PROCESS_CHUNK_SIZE = 100;

	/** @see ParsedReportMetadataIndex */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ParsedReportMetadataIndex parsedReportMetadataIndex;

	/** @see ExternalAnalysisImportInfoByFingerprintIndex */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisImportInfoByFingerprintIndex externalAnalysisImportInfoByFingerprintIndex;

	/** @see ChangedFilesSinceLastUploadIndex */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ChangedFilesSinceLastUploadIndex changedFilesSinceLastUploadIndex;

	/** Holds all the fingerprints of all current external analysis imports. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisImportInfoFingerprintsForPathIndex fingerprintIndex;

	/**
	 * The fingerprints of the previous revision. We need to access the previous revision's index to find out if an import info
	 * was removed.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ExternalAnalysisImportInfoFingerprintsForPathIndex previousFingerprintIndex;

	@DeltaSource(ParsedReportMetadataIndex.class)
	private KeyDelta parsedReportDelta;

	/**
	 * Key delta of the token element index's "content" data; its deleted keys drive
	 * `cleanupDeletedFiles`, and the whole delta is folded into the changed-files index of every
	 * known partition.
	 */
	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	/**
	 * Holds the processing status per scheduling commit; it is only modified inside `runWithLock`,
	 * on both the success and the failure path.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Supplies file content, but only for import infos implementing `IContentAdjustable`; other
	 * infos get null content during extraction.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Supplies line counts and finding deletion filters per path, fetched in one call per path
	 * chunk.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	public TokenElementLineInfoIndex tokenElementLineInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex partitionIndex;

	/**
	 * Only written for partitions whose upload contained at least one test coverage result type.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex methodLastTestedIndex;

	/**
	 * Passed into the `FindingLocationAdjuster` that every extraction in a run shares.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** The history of external uploads for each file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected ElementHistoryIndex elementHistoryIndex;

	/**
	 * Receives one external-analysis log entry per path touched by the upload.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected RepositoryLogFileIndex logFileIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected MetaIndex projectMetaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionMergeBarrierIndex testExecutionMergeBarrierIndex;

	/**
	 * Maps each import info class to its processor; processors gather data during extraction and
	 * write it when `persistAll` is called, so it must run after all extraction.
	 */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	/**
	 * 64 locks chosen by import info class, so calls for the same class always contend on the same
	 * lock; different classes may happen to share a stripe, which only costs parallelism.
	 */
	private final Striped<Lock> lockStriped = Striped.lock(64);

	/**
	 * The order of steps matters. Deletions and content changes must reach the changed-files index
	 * before the report delta reads and clears it. Results must be extracted before `persistAll`.
	 * Any failure still records a status entry and is then rethrown.
	 */
	@Override
	public void execute() throws StorageException, ExecutionException {
		try {
			CommitDescriptor schedulingCommit = getSchedulingCommit();

			List<String> updatedPartitions = new ArrayList<>();
			List<String> unchangedPartitions = new ArrayList<>();

			// A partition counts as updated only if its last upload happened exactly at the
			// scheduling commit's timestamp. Example: with a commit at 1000, partition "a" last
			// updated at 1000 is updated, while "b" at 900 is unchanged.
			for (Pair<String, Long> lastPartitionUpdate : parsedReportMetadataIndex.getLastPartitionUpdates()) {
				if (lastPartitionUpdate.getSecond() == schedulingCommit.getTimestamp()) {
					updatedPartitions.add(lastPartitionUpdate.getFirst());
				} else {
					unchangedPartitions.add(lastPartitionUpdate.getFirst());
				}
			}

			// Runs for unchanged partitions too, since a deleted file invalidates stored results
			// in every partition, not only those with a new upload.
			cleanupDeletedFiles(updatedPartitions, unchangedPartitions);

			// Must precede `computeReportDeltaSummary`, which reads and then clears the set for
			// updated partitions; unchanged partitions keep accumulating changes until their next
			// upload.
			updateChangedFilesSinceLastPartitionUpdate(updatedPartitions, unchangedPartitions);

			ReportDeltaSummary reportDeltaSummary = computeReportDeltaSummary(updatedPartitions);

			extractAnalysisResults(reportDeltaSummary);

			processorManager.persistAll(schedulingCommit);

			// Runs after `persistAll`, so removals are applied on top of the newly persisted
			// results.
			deleteRemovedImportInfos(reportDeltaSummary);

			updatePartitionData(reportDeltaSummary);

			persistLogAndElementHistory(reportDeltaSummary);

			// Success path: records a PROCESSED step and adds every result type found in the
			// summary.
			reportStatus(reportDeltaSummary, null);
		} catch (SolmeRioException e) {
			reportStatus(null, e);
			throw e;
		} catch (Throwable e) {
			reportFatalErrorStatus(e);
			throw e;
		}
	}

	/** See {@link ChangedFilesSinceLastUploadIndex}. */
	private ReportDeltaSummary computeReportDeltaSummary(List<String> updatedPartitions) throws ExecutionException {
		// Synchronized because the tasks below add to it concurrently, one task per updated
		// partition.
		List<ReportDelta> reportDeltas = Collections.synchronizedList(new ArrayList<>(updatedPartitions.size()));
		executeEachItemInParallel(updatedPartitions, updatedPartition -> {
			Set<String> changedFilesSinceLastUpload = changedFilesSinceLastUploadIndex
					.getChangedFilesSinceLastUpload(updatedPartition);
			// Fingerprints of the partition's current import infos; the calculator compares them
			// with the current and previous revision's fingerprint indexes and with the files
			// changed since the last upload.
			Iterator<ExternalAnalysisImportInfoFingerprint> sortedImportInfosIterator = parsedReportMetadataIndex
					.getUniqueSortedImportInfosForPartition(updatedPartition);

			ExternalAnalysisImportInfoFingerprintsByPathMergingIterator importInfoMergingIterator = new ExternalAnalysisImportInfoFingerprintsByPathMergingIterator(
					sortedImportInfosIterator);

			ReportDeltaForPartitionCalculator reportDeltaForPartitionCalculator = ReportDeltaForPartitionCalculator.create(
					importInfoMergingIterator, fingerprintIndex, previousFingerprintIndex, updatedPartition, changedFilesSinceLastUpload
			);
			reportDeltas.add(reportDeltaForPartitionCalculator.computeReportDelta());

			// Cleared only after the delta has used it, so the next upload of this partition
			// starts from an empty change set.
			changedFilesSinceLastUploadIndex.removeFileChangesSinceLastUpload(updatedPartition);
		});

		// Merged sequentially once all parallel tasks have finished, so the summary itself needs
		// no synchronization.
		return createReportDeltaSummary(reportDeltas);
	}

	/**
	 * Folds the per-partition deltas into one summary; an empty list gives an empty summary, so
	 * every later step does nothing.
	 */
	private static ReportDeltaSummary createReportDeltaSummary(List<ReportDelta> reportDeltas) {
		ReportDeltaSummary reportDeltaSummary = new ReportDeltaSummary();
		reportDeltas.forEach(reportDeltaSummary::addReportDelta);
		return reportDeltaSummary;
	}

	/**
	 * Apply {@link #contentDelta} to the entries in the {@link ChangedFilesSinceLastUploadIndex} of all updated and unchanged
	 * partitions.
	 */
	private void updateChangedFilesSinceLastPartitionUpdate(List<String> updatedPartitions, List<String> unchangedPartitions) throws StorageException {
		// Each partition's change set is updated with the same content delta; with no partitions,
		// nothing is recorded.
		for (String partition : Iterables.concat(updatedPartitions, unchangedPartitions)) {
			changedFilesSinceLastUploadIndex.updateFileChangesSinceLastUpload(partition, contentDelta);
		}
	}

	private void extractAnalysisResults(ReportDeltaSummary summary) throws ExecutionException {
		FindingLocationAdjuster findingLocationAdjuster = new FindingLocationAdjuster(simulinkModelInfoIndex);
		// Paths are sorted and split into chunks of 100 that run in parallel; 250 paths give
		// chunks of 100, 100 and 50.
		executeInParallelBatches(CollectionUtils.sort(summary.getPathsWithAddedOrChangedImportInfos()),
				uniformPathChunk -> {
					extractAnalysisResultsForUniformPathChunk(uniformPathChunk, getExternalAnalysisImportInfos(summary, uniformPathChunk),
							findingLocationAdjuster);
				}, AnalysisReportPersister.UNIFORM_PATH_PROCESS_CHUNK_SIZE);
	}

	/**
	 * For one chunk of paths, fetches content, line counts and deletion filters in bulk, then
	 * adjusts and extracts each import info in turn.
	 */
	private void extractAnalysisResultsForUniformPathChunk(List<String> uniformPathChunk,
														   List<ExternalAnalysisImportInfo<?>> importInfos,
														   FindingLocationAdjuster findingLocationAdjuster
	) throws SolmeRioException {
		// Content is looked up only for content-adjustable infos, so a path whose infos are all of
		// other types finds no entry here.
		Map<String, BasicTokenElementInfo> basicTokenElementLookup = buildElementLookupByInstanceType(
				importInfos, IContentAdjustable.class, basicTokenElementIndex::getTokenElementsByPath
		);
		Map<String, Integer> lineCountByPath = tokenElementLineInfoIndex.getLineCountByPaths(uniformPathChunk);
		Map<String, FindingsDeletionFilter> findingDeletionFilterByPath = tokenElementLineInfoIndex
				.getFindingDeletionFiltersByPath(uniformPathChunk);

		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			String uniformPath = importInfo.getUniformPath();
			BasicTokenElementInfo basicTokenElementInfo = basicTokenElementLookup.get(uniformPath);
			Integer lineCountForPath = lineCountByPath.get(uniformPath);
			// Locations are clipped to the current line count only when content is known; the
			// adjustment modifies the import info in place.
			if (basicTokenElementInfo != null) {
				adjustLocations(importInfo, new SimpleValidLinesFilter(lineCountForPath),
						findingDeletionFilterByPath.get(uniformPath), uniformPath);
			}

			// The info class decides whether missing content or line count is fatal; such infos
			// are logged and get no extract call.
			if (ExternalAnalysisImportInfo.missesRequiredDataForAdjustment(basicTokenElementInfo, lineCountForPath, importInfo)) {
				LOGGER.error("Skipping change entry due to missing file content: {}. The class {} expects the file's content to be not null.",
						uniformPath, importInfo.getClass().getSimpleName());
				continue;
			}

			processImportInfo(findingLocationAdjuster, importInfo, basicTokenElementInfo, lineCountForPath);
		}
	}

	/**
	 * Gathers every added or changed fingerprint for the chunk's paths (a path may have several)
	 * and loads their import infos in one index call.
	 */
	private List<ExternalAnalysisImportInfo<?>> getExternalAnalysisImportInfos(ReportDeltaSummary summary,
			List<String> uniformPathChunk) throws StorageException {
		List<ExternalAnalysisImportInfoFingerprint> importInfoFingerprints = new ArrayList<>();
		for (String uniformPath : uniformPathChunk) {
			importInfoFingerprints.addAll(summary.getAddedOrChangedImportInfos(uniformPath));
		}

		return externalAnalysisImportInfoByFingerprintIndex.getImportInfos(importInfoFingerprints);
	}

	/**
	 * Builds the adjusted analysis result and hands it to the processor registered for the info's
	 * class, under the class's stripe lock unless the processor says it is thread-safe.
	 */
	private void processImportInfo(FindingLocationAdjuster findingLocationAdjuster, ExternalAnalysisImportInfo<?> importInfo,
								   @Nullable BasicTokenElementInfo content, @Nullable Integer lineCountForPath) throws SolmeRioException {
		String partition = importInfo.getPartition();
		String stringUniformPath = importInfo.getUniformPath();
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(stringUniformPath);
		ExternalAnalysisResult<?> analysisResult = getExternalAnalysisResult(findingLocationAdjuster, content,
				lineCountForPath, importInfo, stringUniformPath);

		var processor = processorManager
				.<ExternalAnalysisResult<?>>getProcessorForImportClass(importInfo.getClass());

		CommitDescriptor schedulingCommit = getSchedulingCommit();

		if (processor.isThreadSafe()) {
			processor.extract(partition, uniformPath, analysisResult, schedulingCommit, schedulingCommit, content);
		} else {
			// Locking per import info class lets processors for different classes run in parallel
			// while one processor is never entered concurrently.
			Lock lock = lockStriped.get(importInfo.getClass());

			lock.lock();
			// The unlock sits in finally, so a failing extract cannot leave the stripe locked for
			// other chunks.
			try {
				processor.extract(partition, uniformPath, analysisResult, schedulingCommit, schedulingCommit, content);
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Derives the code scope name from the content, which may be null, and lets the import info
	 * create its result with finding and dependency adjusters.
	 */
	private static ExternalAnalysisResult<?> getExternalAnalysisResult(FindingLocationAdjuster findingLocationAdjuster,
			@Nullable BasicTokenElementInfo content, @Nullable Integer lineCountForPath, ExternalAnalysisImportInfo<?> importInfo,
			String uniformPath) throws SolmeRioException {
		CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(content);
		return importInfo.createAdjustedAnalysisResult(content,
				lineCountForPath,
				uniformPath,
				codeScopeName,
				findingLocationAdjuster::createFindingsAdjuster,
				IntegrateImportedAnalysisResultsTrigger::createDependencyAdjuster);
	}

	/**
	 * Only partitions that appear in the summary's result-type map are touched; each is registered
	 * with its result types and stamped with the scheduling commit.
	 */
	private void updatePartitionData(ReportDeltaSummary reportDeltaSummary) throws StorageException {
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		for (var entry : reportDeltaSummary.getAnalysisResultTypesByPartition().entrySet()) {
			String updatedPartition = entry.getKey();
			EnumSet<EExternalAnalysisResultType> analysisResultTypes = entry.getValue();

			partitionIndex.addPartition(updatedPartition, schedulingCommit, analysisResultTypes);
			partitionLastUpdateIndex.setPartitionLastUpdated(updatedPartition, schedulingCommit);

			// Non-empty intersection means the upload carried at least one test coverage type; for
			// example, a findings-only upload skips this.
			if (!CollectionUtils.intersectionSet(analysisResultTypes, EExternalAnalysisResultType.TEST_COVERAGE_UPLOAD_TYPES)
							.isEmpty()) {
				methodLastTestedIndex.setPartitionsLastUpload(updatedPartition, schedulingCommit);
			}
		}

	}

	/**
	 * Each import info type's processor receives all of that type's deleted partition/path pairs
	 * in a single call.
	 */
	private void deleteRemovedImportInfos(ReportDeltaSummary reportDeltaSummary) throws StorageException {
		for (var entry : reportDeltaSummary.getDeletedPartitionAndPathsByImportInfoType().entrySet()) {
			EExternalAnalysisImportInfoType importInfoType = entry.getKey();
			List<PartitionAndPath> deletedPartitionAndPaths = entry.getValue();

			ExternalAnalysisResultProcessorBase<?> processor = processorManager
					.getProcessorForImportClass(importInfoType.importInfoClass);

			processor.processDeleted(deletedPartitionAndPaths, getSchedulingCommit());
		}
	}

	/**
	 * Notify all processors about deleted paths.
	 */
	private void cleanupDeletedFiles(List<String> updatedPartitions, List<String> unchangedPartitions)
			throws StorageException {
		List<String> deletedUniformPaths = contentDelta.getDeletedKeysAsStrings();

		for (String partition : Iterables.concat(updatedPartitions, unchangedPartitions)) {
			for (Class<? extends ExternalAnalysisImportInfo<?>> importInfoClass : processorManager
					.getSupportedExternalAnalysisImportInfoClasses()) {
				ExternalAnalysisResultProcessorBase<?> processor = processorManager
						.getProcessorForImportClass(importInfoClass);

				List<PartitionAndPath> deletedPartitionAndPathsForProcessor = new ArrayList<>();

				for (String deletedUniformPath : deletedUniformPaths) {
					// Each processor filters the deleted paths, so it only sees paths it declares
					// relevant.
					if (processor.isRelevantPath(UniformPathCompatibilityUtil.convert(deletedUniformPath))) {
						deletedPartitionAndPathsForProcessor.add(new PartitionAndPath(partition, deletedUniformPath));
					}
				}

				processor.processDeleted(deletedPartitionAndPathsForProcessor, getSchedulingCommit());
			}
		}
	}

	/**
	 * Adjusts the location in the data to the current state of the file.
	 *
	 * @param info
	 *            is modified by the adjuster in-place.
	 */
	private static void adjustLocations(ExternalAnalysisImportInfo<?> info, ILineAdjuster adjuster,
			FindingsDeletionFilter findingsDeletionFilter, String uniformPath) {
		if (info instanceof ExternalAnalysisImportInfoLineCoverage) {
			((ExternalAnalysisImportInfoLineCoverage) info).adjustCoverage(adjuster, uniformPath);
		} else if (info instanceof ExternalAnalysisImportInfoFindings) {
			ExternalAnalysisImportInfoFindings infoFindings = ((ExternalAnalysisImportInfoFindings) info);
			infoFindings.adjustFindings(adjuster);
			// After shifting, findings rejected by the path's deletion filter are dropped from the
			// info.
			infoFindings.retainMatching(findingsDeletionFilter::shouldKeep);
		}
	}

	/**
	 * Called in situations where we cannot avoid an exception, for example a currently unknown exception comes up. In this case,
	 * the status index must still be updated.
	 */
	private void reportFatalErrorStatus(Throwable error)
			throws StorageException {
		statusIndex.runWithLock(lockedIndex -> {
			ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(getSchedulingCommit());
			// The supplier is the fallback used when there is no old status for the commit.
			ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus, () -> new ExternalAnalysisStatusInfo
					(getSchedulingCommit(), false, 0L, true));

			// The step is recorded as PROCESSING with the error, unlike the PROCESSED step written
			// by `reportStatus`.
			ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator.createStepInfo(
					EExternalAnalysisProcessingStatus.PROCESSING,
					error);
			status.addProcessingStep(step);

			// The old status is passed along so the index can replace exactly the entry that was
			// read under the lock.
			lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
		});
	}

	/**
	 * Generates {@link RepositoryLogFileEntry}s and {@link ElementHistoryEntry}s for all paths with added, changed or deleted
	 * import infos and stores them in the {@link #logFileIndex} and the {@link #elementHistoryIndex}.
	 */
	private void persistLogAndElementHistory(ReportDeltaSummary reportDeltaSummary) throws StorageException {
		PairList<String, ElementHistoryEntry> elements = new PairList<>();
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();

		createEntriesForType(reportDeltaSummary.getPathsWithAddedOrChangedImportInfos(), elements,
				logFileEntries);
		createEntriesForType(reportDeltaSummary.getPathsWithDeletions(), elements, logFileEntries);

		logFileIndex.insertEntries(logFileEntries);
		elementHistoryIndex.insertAndMergeHistoryEntries(elements);
	}

	/**
	 * Creates element history entries for the given {@link UniformPath}s and adds the created {@link ElementHistoryEntry}s
	 * together with the respective paths into the passed {@link PairList}. Also adds a {@link RepositoryLogFileEntry} for each
	 * path to the passed list.
	 */
	private void createEntriesForType(
			Set<String> uniformPaths,
			PairList<String, ElementHistoryEntry> elementHistoryEntries,
			List<RepositoryLogFileEntry> repositoryLogFileEntries) {
		for (String uniformPath : CollectionUtils.sort(uniformPaths)) {
			elementHistoryEntries.add(uniformPath, new ElementHistoryEntry(EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD,
					getSchedulingCommit(), EChangeEntryOrigin.EXTERNAL_UPLOAD));

			repositoryLogFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), UniformPathCompatibilityUtil.convert(uniformPath),
					ECommitType.EXTERNAL_ANALYSIS, null, false));
		}
	}

	/**
	 * Logs the error, if any, and then updates the status under the status index lock.
	 */
	private void reportStatus(@Nullable ReportDeltaSummary reportDeltaSummary, @Nullable Throwable error)
			throws StorageException {
		if (error != null) {
			LOGGER.error(error.toString(), error);
		}

		statusIndex.runWithLock(lockedIndex -> reportStatus(reportDeltaSummary, lockedIndex, error));
	}

	private void reportStatus(@Nullable ReportDeltaSummary reportDeltaSummary, ExternalAnalysisStatusIndex.LockedIndexAccess statusIndexAccess,
							  @Nullable Throwable error) throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = statusIndexAccess.getStatus(getSchedulingCommit());

		// Without an existing status entry for this commit there is nothing to extend, so the
		// report is dropped silently.
		if (oldStatus == null) {
			return;
		}

		// The old status is known to be non-null here, so the fallback supplier is never expected
		// to run.
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> CCSMAssert.fail("Should never happen"));

		ExternalAnalysisProcessingStepInfo step = AnalysisReportIntegrator.createStepInfo(EExternalAnalysisProcessingStatus.PROCESSED,
				error);
		status.addProcessingStep(step);

		// The summary is required only on success; on the error path `execute` passes null, and no
		// result types are added.
		if (error == null) {
			Preconditions.checkNotNull(reportDeltaSummary);
			reportDeltaSummary.getAllResultTypesStream().forEach(status::addType);
		}
		statusIndexAccess.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Collects the paths of infos assignable to the given class and queries the index once with
	 * them; if several infos share a path, that path is listed more than once.
	 */
	private static <T> Map<String, T> buildElementLookupByInstanceType(List<ExternalAnalysisImportInfo<?>> importInfos,
			Class<?> clazz,
			FunctionWithException<List<String>, Map<String, T>, StorageException> indexFunction
	) throws StorageException {
		List<String> contentAdjustablePaths = new ArrayList<>();
		for (ExternalAnalysisImportInfo<?> importInfo : importInfos) {
			if (clazz.isAssignableFrom(importInfo.getClass())) {
				contentAdjustablePaths.add(importInfo.getUniformPath());
			}
		}
		return indexFunction.apply(contentAdjustablePaths);
	}

}
