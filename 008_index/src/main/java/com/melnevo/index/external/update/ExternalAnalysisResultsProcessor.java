/*
 * Integrates external analysis uploads into the indexes, one partition at a time, for the commits
 * that are currently being processed. setUp loads those commits and the code commit, and execute
 * then runs processCommits. For each partition, processCommits works out the delta of paths, hands
 * each file's results to the registered processors and removes data for deleted files or files
 * without results. It then records last-update commits, element history entries, a repository log
 * entry and partition info. Whether the run succeeds or fails, a status step is attached to every
 * processing commit. The keepExistingDataInPartition map is filled while results are extracted,
 * and deletions read it afterwards, so extraction must run first.
 */
package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IIndexDelta;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisProcessingCommitIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoDependencyInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.index.report.result.metrics.MetricEntryUpdater;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultCompileCommandProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultDependencyInfoProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultMetricsProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Reads {@link ExternalAnalysisResults} for added and changed files and
 * integrates them into the various indexes.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class ExternalAnalysisResultsProcessor extends ChangeProcessorAnalysisStep {

	/** The maximum amount of files to process at once. */
	private static final int ELEMENT_CHUNK_SIZE = 200;

	private static final Logger LOGGER = LogManager.getLogger();

	// Primary input: the per-partition changes to the external analysis values, read in
	// processCommits through deltaPerPartition.
	@DeltaSource(ExternalAnalysisValueIndex.class)
	private ExternalAnalysisValueIndex.Delta delta;

	@DeltaSource(ExternalAnalysisProcessingCommitIndex.class)
	private IIndexDelta ignoredCommitIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex repositoryLogFileIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	// Current-revision view of the uploads, used to fetch per-file results and the set of paths
	// that have uploads now.
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisValueIndex externalAnalysisPresentIndex;

	// Parent-revision view of the uploads: an empty path set here marks the partition's first
	// external commit, and its paths minus the current ones give deleted keys.
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ExternalAnalysisValueIndex externalAnalysisPresentParentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics")
	private MetricsIndex metricsIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	// Holds the scheduling commit of each partition's last update; it is read before the partition
	// loop and written only after all partitions are done.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex methodLastTestedIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisProcessingCommitIndex externalAnalysisCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	// Maps import info classes to processors once processCommits registers them; getAllProcessors
	// drives extraction, deletion and the status messages.
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@StepParameterObject
	private final ExternalAnalysisResultDependencyInfoProcessor dependencyProcessor = new ExternalAnalysisResultDependencyInfoProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultCompileCommandProcessor compilationCommandsProcessor = new ExternalAnalysisResultCompileCommandProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMetricsProcessor metricsProcessor = new ExternalAnalysisResultMetricsProcessor();

	/**
	 * Map of partition name to boolean indicating whether the existing data in the
	 * partition is kept, i.e. deletions are not handled for it.
	 */
	private final Map<String, Boolean> keepExistingDataInPartition = new HashMap<>();

	// Last commit of type CODE_COMMIT found from the scheduling commit, or the scheduling commit
	// itself when none is found; its timestamp decides whether an upload is the first one after
	// code changed.
	private CommitDescriptor codeCommit;
	// Commits whose uploads are integrated in this run; they supply the partitions to process, the
	// status targets and the log message.
	private List<ExternalAnalysisCommitInfo> externalAnalysisCommits;

	// Runs after parameter injection, so both fields are set before execute reads them.
	@PostStepParameterInjection
	private void setUp() throws StorageException {
		externalAnalysisCommits = externalAnalysisCommitIndex.getProcessingCommits();
		codeCommit = RepositoryLastChangeUtils
				.findLastCommitOfType(getSchedulingCommit(), ECommitType.CODE_COMMIT, repositoryLogIndex,
						commitDescriptorIndex)
				.orElse(getSchedulingCommit());
	}

	// Status is recorded on success and on any Throwable, so even errors leave a processing step
	// on each commit before the error is rethrown.
	@Override
	public void execute() throws Exception {
		try {
			processCommits();
			// A null argument marks the step as successful.
			updateExternalAnalysisStatus(null);
		} catch (Throwable t) {
			updateExternalAnalysisStatus(t);
			throw t;
		}
	}

	// Builds one PROCESSED step whose success flag is fatal == null, adds the fatal message if
	// there is one, appends each processor's upload status messages and then stores the step under
	// the status index lock.
	private void updateExternalAnalysisStatus(Throwable fatal) throws StorageException {
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, fatal == null);
		if (fatal != null) {
			step.addMessage("Fatal: " + fatal.getMessage());
		}
		for (var processor : processorManager.getAllProcessors()) {
			List<String> uploadStatusMessages = processor.getUploadStatusMessages();
			if (!uploadStatusMessages.isEmpty()) {
				step.addMessages(uploadStatusMessages);
			}
		}
		// Writing inside runWithLock keeps the read-modify-write of each commit's status under the
		// index lock.
		statusIndex.runWithLock(lockedIndexAccess -> updateStatusInIndex(lockedIndexAccess, step));
	}

	// Adds the same step to every processing commit; a commit with no stored status makes the
	// supplier throw IllegalStateException instead of creating a status.
	private void updateStatusInIndex(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
			ExternalAnalysisProcessingStepInfo step) throws StorageException {
		for (ExternalAnalysisCommitInfo externalAnalysisCommit : externalAnalysisCommits) {
			CommitDescriptor commit = externalAnalysisCommit.getCommit();
			lockedIndexAccess.updateStatus(commit, () -> {
				throw new IllegalStateException("Expected already present status for %s".formatted(commit));
			}, status -> status.addProcessingStep(step));
		}
	}

	private void processCommits() throws StorageException {
		// Registration must happen before any call to getAllProcessors below, otherwise no
		// processor would extract, delete or report messages.
		processorManager.register(ExternalAnalysisImportInfoMetrics.class, metricsProcessor);
		processorManager.register(ExternalAnalysisImportInfoCompilationCommand.class, compilationCommandsProcessor);
		processorManager.register(ExternalAnalysisImportInfoDependencyInfo.class, dependencyProcessor);

		Map<String, IndexDelta<String>> changesByPartition = delta.deltaPerPartition();

		// These sets gather paths across all partitions for the history entries and the single
		// repository log entry written after the loop.
		Set<String> allAddedOrEditedPaths = new HashSet<>();
		Set<String> allDeletedPaths = new HashSet<>();

		// Several commits can share a partition, so distinct ensures each partition is processed
		// once, in order of first occurrence.
		List<String> partitionsToProcess = externalAnalysisCommits.stream()
				.map(ExternalAnalysisCommitInfo::getPartition)
				.distinct()
				.toList();
		// Loaded before the loop so every partition compares against its update from an earlier
		// run, not one written during this run.
		Map<String, CommitDescriptor> previousLastUpdateByPartition = partitionLastUpdateIndex.getPartitionToLastUpdateMap(
				partitionsToProcess);
		for (String partition : partitionsToProcess) {
			LOGGER.debug("Processing partition {}", partition);
			// A partition without value changes still runs with an empty delta, because additional
			// changed paths or a full upload delta can still add work.
			IndexDelta<String> delta = changesByPartition.getOrDefault(partition, IndexDelta.empty());
			LOGGER.debug("Original delta: {}", delta);
			Set<String> additionalChangedPaths = determineAdditionalChangedPaths(
					previousLastUpdateByPartition.get(partition), partition);
			LOGGER.debug("Determined additional changed paths: {}", additionalChangedPaths);
			// When the parent revision has no uploads for the partition, this is its first
			// external commit, and the delta is widened to all current uploads.
			boolean containsInitialExternalCommit = externalAnalysisPresentParentIndex.getPathsWithExternalUploads(
					partition).isEmpty();
			delta = determineDeltaForPartition(partition, delta, containsInitialExternalCommit, additionalChangedPaths);
			LOGGER.debug("Extended delta: {}", delta);
			Set<UniformPath> filesWithoutAnalysisResults = storeOrExtractAddedOrChangedResults(delta, partition,
					additionalChangedPaths, previousLastUpdateByPartition.get(partition));
			LOGGER.debug("Files without analysis result: {}", filesWithoutAnalysisResults);

			allAddedOrEditedPaths.addAll(delta.getAddedOrChangedKeys());

			// Must follow extraction: extraction sets the keep-data flag and reports the files
			// without results, and both of these feed the deletion.
			deleteRemovedEntries(filesWithoutAnalysisResults, delta.getDeletedKeys(), partition);

			allDeletedPaths.addAll(delta.getDeletedKeys());
		}
		// Runs after the loop so that determineAdditionalChangedPaths read the previous values for
		// every partition.
		updateLastUpdated(partitionsToProcess);
		generateAndStoreElementHistoryEntries(allAddedOrEditedPaths);
		writeRepositoryLogEntry(externalAnalysisCommits, allAddedOrEditedPaths, allDeletedPaths);

		updateExternalAnalysisPartitionIndex();
	}

	/** Updates the partition last update index and the method last tested index. */
	private void updateLastUpdated(List<String> partitionsToProcess) throws StorageException {
		// Every processed partition is paired with the same scheduling commit, and that pair list
		// is written to both indexes.
		PairList<String, CommitDescriptor> partitionsLastUpdated = partitionsToProcess.stream()
				.collect(PairList.toPairList(Function.identity(), s -> getSchedulingCommit()));
		partitionLastUpdateIndex.setPartitionsLastUpdated(partitionsLastUpdated);
		methodLastTestedIndex.setPartitionsLastUpdated(partitionsLastUpdated);
	}

	// Extends the partition's delta. Additional paths are merged in as added-or-changed keys with
	// no deletions. Unless this is the partition's first external commit or the full-delta toggle
	// is on, the result is returned as is. Otherwise the delta also gets the full upload delta:
	// with previous uploads {x, y} and current uploads {y, z}, it adds changed keys {y, z} and
	// deleted key {x}.
	private IndexDelta<String> determineDeltaForPartition(String partition, IndexDelta<String> delta, boolean containsInitialExternalCommit, Set<String> additionalChangedPaths) throws StorageException {
		if (!additionalChangedPaths.isEmpty()) {
			delta = new IndexDelta<String>(additionalChangedPaths, Collections.emptySet()).aggregate(List.of(delta));
		}

		// The feature toggle forces the full upload delta even when the parent already has
		// uploads.
		if (!containsInitialExternalCommit && !EFeatureToggle.FORCE_FULL_EXTERNAL_UPLOAD_DELTA.isEnabled()) {
			// Using the delta is fine if we are on top of an external analysis commit
			return delta;
		}

		Set<String> keysOfCurrentUploads = externalAnalysisPresentIndex.getPathsWithExternalUploads(partition);
		Set<String> keysOfPreviousUploads = externalAnalysisPresentParentIndex.getPathsWithExternalUploads(partition);
		Set<String> deletedFileKeys = Sets.difference(keysOfPreviousUploads, keysOfCurrentUploads);
		IndexDelta<String> externalUploadIndexDelta = new IndexDelta<>(keysOfCurrentUploads, deletedFileKeys);
		LOGGER.debug("Using external upload delta {}", externalUploadIndexDelta);
		return delta.aggregate(List.of(externalUploadIndexDelta));
	}

	// Defaults to false for partitions no processor flagged, so deletions are handled unless
	// extraction marked the partition to keep its data.
	private boolean shouldHandleDeletesFor(String partition) {
		return !keepExistingDataInPartition.getOrDefault(partition, false);
	}

	/**
	 * Unlike the coverage upload we cannot rely on the branch coverage id here to
	 * determine whether a file has previously been uploaded and thus unlike for the
	 * coverage adapters, we cannot rely on the timestamp of the branch coverage id
	 * to determine whether the file has the same code as the code we are uploading
	 * coverage for. We thus cannot identify when a coverage has been imported for
	 * an equivalent (identical) code commit before and always check against the
	 * code commit index.
	 */
	private boolean isFirstUploadAfterCodeCommit(CommitDescriptor lastPartitionUpdate) {
		// A partition that was never updated counts as first upload. With a last update at
		// timestamp 100 and a code commit at 150 the result is true; with a last update at 200 it
		// is false.
		return lastPartitionUpdate == null || lastPartitionUpdate.getTimestamp() < codeCommit.getTimestamp();
	}

	/**
	 * See if we need to process additional paths that were not changed since the
	 * last time we uploaded data for this partition:
	 * <ul>
	 *     <li>In a merge commit, we express this by handling all paths in that partition
	 *     equal to a full build.</li>
	 *     <li>In all other cases we use the files changed in the repository log entries
	 *     between the previous upload and the latest commit on the branch.</li>
	 *     <li>If we don't have a previous upload: No further changes, as the entire partition will be covered
	 *     by incoming changes anyway.</li>
	 * </ul>
	 */
	private Set<String> determineAdditionalChangedPaths(@Nullable CommitDescriptor previousLastUpdateCommit,
			String partition) throws StorageException {
		// On a merge commit, every path that currently has uploads in the partition is
		// reprocessed.
		if (getParentedSchedulingCommit().isMergeCommit()) {
			LOGGER.debug("Found merge commit, so full analysis of this partition is needed");
			return new HashSet<>(externalAnalysisPresentIndex.getPathsWithExternalUploads(partition));
		} else if (previousLastUpdateCommit != null) {
			// The log range ends at the newest commit of the scheduling commit's branch; without
			// one there is nothing to add.
			Optional<ParentedCommitDescriptor> latestCommitOnBranch = commitDescriptorIndex.getLatestCommitForBranch(
					getSchedulingCommit().getBranchName());
			if (latestCommitOnBranch.isEmpty()) {
				LOGGER.debug("No latest commit found, so nothing to do");
				return Collections.emptySet();
			}

			// Collects the repository log file entries from the previous update's timestamp up to
			// the latest branch commit, so code changes since the last upload get their results
			// reprocessed.
			List<RepositoryLogFileEntry> entries = RepositoryContentUpdaterUtils.getRepositoryLogFileEntries(
					previousLastUpdateCommit.getTimestamp(),
					latestCommitOnBranch.get(),
					commitDescriptorIndex, repositoryLogIndex, repositoryLogFileIndex);

			LOGGER.debug("Found {} repository entries: {}", entries.size(), entries);

			// Only files that changed and still exist are returned, converted to uniform path
			// strings to match the delta's keys.
			return UniformPathCompatibilityUtil.asUniformPathStringSet(
					RepositoryContentUpdaterUtils.determineChangedAndStillPresentFiles(entries));
		}
		LOGGER.debug("No previous commit found, so nothing to do");
		return Collections.emptySet();
	}

	// Sorts the commits newest first and takes the first one as primary, so an empty commit list
	// fails at getFirst. The primary commit supplies the message, user, upload timestamp and
	// commit type.
	private void writeRepositoryLogEntry(List<ExternalAnalysisCommitInfo> commits, Set<String> addedOrEditedPaths,
			Set<String> deletedPaths) throws StorageException {
		commits = CollectionUtils.sort(commits,
				Comparator.comparing(CommitAssociatedObjectBase::getTimestamp).reversed());
		ExternalAnalysisCommitInfo primaryCommit = commits.getFirst();
		String message = primaryCommit.getMessage();

		// With several commits, the message lists the upload dates of all but the primary and any
		// other partitions. For example: "<msg>. Integrating previously uploaded data from
		// <date1>, <date2> in partitions p2".
		if (commits.size() > 1) {
			// Partitions equal to the primary's are filtered out, so the partition suffix is left
			// off when all commits share one partition.
			Set<String> additionalPartitions = commits.stream().map(ExternalAnalysisCommitInfo::getPartition)
					.filter(Predicate.<String> not(primaryCommit.getPartition()::equals))
					.collect(Collectors.toSet());
			message += ". Integrating previously uploaded data from "
					+ commits.stream().skip(1)
							.map(commit -> DateTimeUtils.getUiFormattedDateString(commit.getUploadTimestamp()))
							.collect(Collectors.joining(", "));
			if (!additionalPartitions.isEmpty()) {
				message += " in partitions " + StringUtils.concat(additionalPartitions, ", ");
			}
		}
		String username = primaryCommit.getUsername();
		Long uploadTimestamp = primaryCommit.getUploadTimestamp();

		// Only the partition named "code-review-findings" yields CODE_REVIEW; every other
		// partition is logged as EXTERNAL_ANALYSIS.
		ECommitType commitType = "code-review-findings".equals(primaryCommit.getPartition())
				? ECommitType.CODE_REVIEW
				: ECommitType.EXTERNAL_ANALYSIS;
		EExternalUploadType uploadType = EExternalUploadType.EXTERNAL_ANALYSIS;
		// The entry stores 0 in the slot before the counts of added-or-edited and deleted paths,
		// and the revision name and connector id come from the EXTERNAL_ANALYSIS upload type.
		repositoryLogIndex.setEntry(new RepositoryLogEntry(uploadType.getRevisionName(getSchedulingCommit()),
				getSchedulingCommit(), message, username, 0, addedOrEditedPaths.size(), deletedPaths.size(),
				uploadType.getConnectorId(), commitType, uploadTimestamp));

		// One file entry per path, with the last flag false for added or edited paths and true for
		// deleted ones, all tied to the scheduling commit.
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>();
		for (UniformPath path : UniformPathCompatibilityUtil.convertCollection(addedOrEditedPaths)) {
			logFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), path, commitType, null, false));
		}
		for (UniformPath path : UniformPathCompatibilityUtil.convertCollection(deletedPaths)) {
			logFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), path, commitType, null, true));
		}
		repositoryLogFileIndex.insertEntries(logFileEntries);
	}

	/**
	 * Fetches the {@link ExternalAnalysisResults} for the changed and added files
	 * in the given delta and persists their data via the
	 * {@link ExternalAnalysisResultProcessorManager}.
	 * <p>
	 * Returns the files for which no analysis results are present.
	 */
	private Set<UniformPath> storeOrExtractAddedOrChangedResults(IndexDelta<String> delta, String partition,
																 Set<String> additionalChangedPaths, CommitDescriptor lastPartitionUpdate) throws StorageException {
		Set<UniformPath> filesWithNoAnalysisResults = new HashSet<>();

		// Keys are fetched in chunks of ELEMENT_CHUNK_SIZE; 450 keys, for example, give chunks of
		// 200, 200 and 50.
		List<List<String>> addedFilesChunks = Lists.partition(delta.getAddedOrChangedKeys(), ELEMENT_CHUNK_SIZE);
		for (List<String> addedFilesChunk : addedFilesChunks) {
			// Results come back index-aligned with the chunk, and the helpers below rely on that
			// when they pair path i with result i.
			List<ExternalAnalysisResults> analysisResults = externalAnalysisPresentIndex
					.getExternalAnalysisResults(partition, addedFilesChunk);

			warnIfAnalysisResultIsMissing(additionalChangedPaths, addedFilesChunk, analysisResults);

			// Metric schema changes are stored before the processors extract this chunk's results.
			storeUnbufferedResults(analysisResults);

			filesWithNoAnalysisResults.addAll(extractProcessorBasedResults(
					UniformPathCompatibilityUtil.convertCollection(addedFilesChunk),
					analysisResults, partition, lastPartitionUpdate));
		}
		return filesWithNoAnalysisResults;
	}

	// Warns only for paths that came from the original delta; additional changed paths are allowed
	// to lack results because they are reprocessed whether or not they have uploads.
	private static void warnIfAnalysisResultIsMissing(Set<String> additionalChangedPaths, List<String> addedFiles,
			List<ExternalAnalysisResults> analysisResults) {
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisResult = analysisResults.get(i);
			if (isAnalysisResultMissing(analysisResult) && !additionalChangedPaths.contains(uniformPath)) {
				LOGGER.warn("Missing value for file {}", uniformPath);
			}
		}
	}

	// Metric schema change entries are not routed through the processor manager but written
	// directly; files with missing results are skipped.
	private void storeUnbufferedResults(List<ExternalAnalysisResults> analysisResultsByFile) throws StorageException {
		for (ExternalAnalysisResults analysisResult : analysisResultsByFile) {
			if (isAnalysisResultMissing(analysisResult)) {
				continue;
			}
			for (ExternalAnalysisResultMetricSchemaChange entry : analysisResult
					.getByType(ExternalAnalysisResultMetricSchemaChange.class)) {
				storeMetricSchemaChanges(entry);
			}
		}
	}

	/**
	 * Sends all parsed {@link ExternalAnalysisResult}s to the
	 * {@link ExternalAnalysisResultProcessorManager} for further processing.
	 * Returns a list of all UniformPaths for which no
	 * {@link ExternalAnalysisResults} was provided.
	 */
	private Set<UniformPath> extractProcessorBasedResults(
			List<UniformPath> addedFiles,
			List<ExternalAnalysisResults> analysisResultsByFile, String partition,
			CommitDescriptor lastPartitionUpdate)
			throws StorageException {
		// Looks up token element info for code paths only, so non-code paths get a null element.
		Map<UniformPath, BasicTokenElementInfo> elementLookup = buildBasicTokenElementInfoLookup(addedFiles);
		Set<UniformPath> filesWithNoAnalysisResults = new HashSet<>();

		for (int i = 0; i < addedFiles.size(); i++) {
			UniformPath uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisResultsByFile.get(i);
			// Files with null or empty results are returned and later become deletion candidates
			// in deleteRemovedEntries.
			if (isAnalysisResultMissing(analysisValues)) {
				filesWithNoAnalysisResults.add(uniformPath);
				continue;
			}
			BasicTokenElementInfo element = elementLookup.get(uniformPath);
			UniformPath resolvedPath = uniformPath;
			// A code path with no token element is retried via suffix matching; if that fails too,
			// the file is skipped without being reported as missing, so its existing data is not
			// deleted.
			if (uniformPath.isCodePath() && element == null) {
				element = resolveElementViaSuffixMatching(uniformPath);
				if (element == null) {
					LOGGER.warn("Missing file content for {}", uniformPath);
					continue;
				}
				// Processors then receive the resolved repository path rather than the uploaded
				// one.
				resolvedPath = UniformPathCompatibilityUtil.convert(element.getUniformPath());
				LOGGER.info("Resolved external analysis path {} to {} via path lookup", uniformPath, resolvedPath);
			}
			// Each processor is given only the results of its own result class, possibly an empty
			// list.
			for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager.getAllProcessors()) {
				applyProcessor(partition, resolvedPath, element, processor,
						analysisValues.getByType(processor.getResultClass()), lastPartitionUpdate);
			}
		}
		// Extracted data is persisted once per chunk, after every file of the chunk was handed to
		// the processors.
		processorManager.persistAll(getSchedulingCommit());
		return filesWithNoAnalysisResults;
	}

	private void applyProcessor(String partition, UniformPath uniformPath, BasicTokenElementInfo element,
			ExternalAnalysisResultProcessorBase processor,
			List<? extends ExternalAnalysisResult<?>> analysisResults,
			CommitDescriptor lastPartitionUpdate) throws StorageException {
		// The keep flag is set before extract and never reset to false in this step, so one
		// qualifying result keeps existing data for the whole partition.
		for (var analysisResult : analysisResults) {
			if (shouldKeepExistingData(processor, partition, analysisResult, lastPartitionUpdate)) {
				keepExistingDataInPartition.put(partition, true);
			}
			processor.extract(partition, uniformPath, analysisResult, getSchedulingCommit(), codeCommit, element);
		}
	}

	// Data is kept when the result belongs to a partial report. Otherwise it is kept only when the
	// processor aggregates successive uploads and a partition update already happened after the
	// code commit; with a code commit at 150 and a last update at 200, an aggregating processor
	// keeps the data.
	private boolean shouldKeepExistingData(ExternalAnalysisResultProcessorBase processor, String partition, ExternalAnalysisResult<?> analysisResult, CommitDescriptor lastPartitionUpdate) {
		if (processor.isPartOfPartialReport(partition, analysisResult)) {
			return true;
		} else {
			return !isFirstUploadAfterCodeCommit(lastPartitionUpdate) && processor.shouldAggregateDataOfSuccessiveUploads();
		}
	}

	/**
	 * Queries the BasicTokenElementIndex for all the code paths that we need to
	 * process, and puts the resulting element infos into a lookup map.
	 */
	private Map<UniformPath, BasicTokenElementInfo> buildBasicTokenElementInfoLookup(
			List<UniformPath> addedFiles) throws StorageException {
		// CollectionUtils.forEach pairs codePaths with elements by position, so the index must
		// return elements in request order.
		Map<UniformPath, BasicTokenElementInfo> lookup = new HashMap<>();

		List<UniformPath> codePaths = CollectionUtils.filter(addedFiles, UniformPath::isCodePath);
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(
				UniformPathCompatibilityUtil.asUniformPathStrings(codePaths));
		CollectionUtils.forEach(codePaths, elements, lookup::put);
		return lookup;
	}

	/**
	 * Resolves external upload results addressed by a suffix-only path via the
	 * repository {@link PathLookupIndex}. Returns the corresponding
	 * {@link BasicTokenElementInfo} or {@code null} if the path lookup cannot
	 * resolve it.
	 */
	private @Nullable BasicTokenElementInfo resolveElementViaSuffixMatching(UniformPath uniformPath)
			throws StorageException {
		// The uploaded path is treated as a suffix, and the index picks the best matching
		// repository path; with no match, null is returned.
		Optional<String> resolvedPath = pathLookupIndex.lookupBestPath(uniformPath.toString());
		if (resolvedPath.isEmpty()) {
			return null;
		}
		return basicTokenElementIndex.getTokenElement(resolvedPath.get());
	}

	// Null and empty results are treated alike as missing.
	private static boolean isAnalysisResultMissing(ExternalAnalysisResults analysisValues) {
		return analysisValues == null || analysisValues.isEmpty();
	}

	private void storeMetricSchemaChanges(ExternalAnalysisResultMetricSchemaChange analysisResult)
			throws StorageException {
		// The schema change entries are applied through MetricEntryUpdater, which gets the
		// metrics, metric schema and token element indexes.
		Collection<MetricSchemaChangeEntry> metricSchemaChangeEntries = analysisResult.getData();
		MetricEntryUpdater.updateMetricEntries(metricSchemaChangeEntries, metricsIndex,
				metricSchemaIndex, basicTokenElementIndex);
	}

	// Every added or changed path gets one EXTERNAL_ANALYSIS_UPLOAD history entry from the
	// external upload origin at the scheduling commit, and all of them are stored with one call.
	private void generateAndStoreElementHistoryEntries(Set<String> addedOrChangedFiles) throws StorageException {
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		for (String string : addedOrChangedFiles) {
			historyEntries.add(string,
					new ElementHistoryEntry(EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD,
							getSchedulingCommit(), EChangeEntryOrigin.EXTERNAL_UPLOAD));
		}
		elementHistoryIndex.setHistoryEntries(historyEntries);
	}

	private void deleteRemovedEntries(Set<UniformPath> filesWithoutAnalysisResults, List<String> removedEntryUniformPaths, String partition)
			throws StorageException {
		// Partitions marked to keep existing data skip deletion entirely, including files whose
		// results are missing.
		if (!shouldHandleDeletesFor(partition)) {
			return;
		}
		// Joins files without results and deleted keys into one duplicate-free list of path
		// strings.
		List<String> pathsToDelete = Stream.concat(filesWithoutAnalysisResults.stream().map(UniformPath::toString),
				removedEntryUniformPaths.stream()).distinct().toList();
		for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager.getAllProcessors()) {
			// Each processor narrows the list to the paths it handles and is skipped when none
			// remain.
			List<String> filteredPaths = processor.filterToRelevantStringPaths(pathsToDelete);
			if (filteredPaths.isEmpty()) {
				continue;
			}

			LOGGER.debug("Removing {} relevant files from {} {}", filteredPaths.size(), partition, processor.getResultType().getReadableName());
			// Every path is paired with the current partition, so only that partition's data is
			// removed.
			List<PartitionAndPath> deletedPartitionAndPaths = CollectionUtils.map(filteredPaths, path -> new PartitionAndPath(partition, path));
			processor.processDeleted(deletedPartitionAndPaths, getSchedulingCommit());
		}
	}

	// One addPartition call per processing commit; its flag is true when the commit's result types
	// include TEST_COVERAGE.
	private void updateExternalAnalysisPartitionIndex() throws StorageException {
		for (ExternalAnalysisCommitInfo externalAnalysisCommit : externalAnalysisCommits) {
			externalAnalysisPartitionIndex.addPartition(externalAnalysisCommit.getPartition(), getSchedulingCommit(),
					externalAnalysisCommit.getTypes().contains(EExternalAnalysisResultType.TEST_COVERAGE));
		}
	}
}
