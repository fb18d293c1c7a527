package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.index.CommitResolverWithPreOpenedIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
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
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultCompileCommandProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultDependencyInfoProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultFindingsProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultMetricsProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogFileEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Persists added, deleted, and modified data processed from an external analysis result upload.
 *
 * <ul>
 * <li>Determines the file deltas by comparing against the parent commit index.
 * <li>Updates {@link ExternalResultsPartitionLastUpdateIndex} and
 * {@link ExternalAnalysisPartitionIndex} with the upload commit time.
 * <li>Uses {@link ExternalAnalysisResultProcessorManager} to process data
 * changes.
 * <li>Creates {@link ElementHistoryEntry} objects and saves them via the element history index.
 * <li>Writes {@link RepositoryLogFileEntry} objects via the repository log and log file indices.
 * <li>Deletes data for files removed in the current upload or older uploads.
 * </ul>
 */
public class ExternalAnalysisResultsPersister extends ExternalUploadPersisterBase<ExternalAnalysisCommitInfo> {
	/**
	 * Number of file paths whose results are loaded and processed together.
	 */
	private static final int ELEMENT_CHUNK_SIZE = 200;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Branching access to the external analysis result indices. */
	@BranchingLayerAccess(ExternalAnalysisResultIndex.class)
	private IBranchingLayer externalAnalysisResultBranchingLayer;

	/** Index in which the partitions of external analysis uploads are registered. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/** Provides the token elements of code files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** Stores metrics values per element. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	/** Stores the metric schema. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	/** Stores the commit of the last update of each partition. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	/** Index that tells when a method was last tested. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodLastTestedIndex methodLastTestedIndex;

	/** The index in which the status of external analysis uploads is updated. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/** The external analysis commit tree. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "external-analysis-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** The delta for the external analysis commit tree. */
	@DeltaSource(value = CommitTreeIndex.class, indexName = "external-analysis-commit-tree")
	private KeyDelta commitTreeDelta;

	/** Maps partition ids to whether the existing data in the partition must be kept. */
	private final Map<String, Boolean> keepExistingDataInPartition = new HashMap<>();

	/**
	 * Partition of the last uploaded node of the current batch; null until a batch with nodes is
	 * processed, which makes the commit type EXTERNAL_ANALYSIS.
	 */
	private String schedulingCommitPartition = null;
	/**
	 * Last code commit before the scheduling commit, or the scheduling commit itself if none
	 * exists.
	 */
	private CommitDescriptor codeCommit;

	// Result processors
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@StepParameterObject
	private final ExternalAnalysisResultDependencyInfoProcessor dependencyProcessor = new ExternalAnalysisResultDependencyInfoProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultCompileCommandProcessor compilationCommandsProcessor = new ExternalAnalysisResultCompileCommandProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMetricsProcessor metricsProcessor = new ExternalAnalysisResultMetricsProcessor();

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		return "external analysis";
	}

	@Override
	protected ECommitType getCommitType() {
		// Uploads to a review finding partition are logged as code review commits instead of
		// external analysis commits.
		if (ExternalAnalysisResultFindingsProcessor.isReviewFindingCommit(schedulingCommitPartition)) {
			return ECommitType.CODE_REVIEW;
		}
		return ECommitType.EXTERNAL_ANALYSIS;
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision = new HashMap<>();
		try {
			for (ICommitTreeNode node : commitTreeNodes) {
				ExternalAnalysisCommitInfo externalCommit = getExternalUploadIndex(node).getCommitInfo();
				commitInfoByRevision.put(node.getRevision(), externalCommit);
			}
			processCommitsForNodes(commitTreeNodes, commitInfoByRevision);
			updateExternalAnalysisStatus(null, commitTreeNodes, commitInfoByRevision);
		} catch (Throwable t) {
			// The failure is recorded before rethrowing, so the status index shows a failed
			// PROCESSED step with the error message even though the step aborts. Commit infos
			// collected before the failure are used; nodes read after it have no entry in the map.
			updateExternalAnalysisStatus(t, commitTreeNodes, commitInfoByRevision);
			throw t;
		}
	}

	/** Records the result of the processing in the {@link ExternalAnalysisStatusIndex}. */
	private void updateExternalAnalysisStatus(Throwable error, List<ICommitTreeNode> commitTreeNodes,
											  Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision) throws StorageException {
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, error == null);
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}
		// Messages from every registered processor are attached to the single step that is shared
		// by all nodes of this batch.
		for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager.getAllProcessors()) {
			List<String> uploadStatusMessages = processor.getUploadStatusMessages();
			if (!uploadStatusMessages.isEmpty()) {
				step.addMessages(uploadStatusMessages);
			}
		}
		List<CommitDescriptor> commits = CollectionUtils.map(commitTreeNodes,
				node -> new CommitDescriptor(node.getRevision().getBranchName(), node.getOriginalTimestamp()));
		List<ExternalAnalysisStatusInfo> oldStatuses = statusIndex.getStatus(commits);

		PairList<ExternalAnalysisStatusInfo, ExternalAnalysisStatusInfo> oldAndNewStatuses = new PairList<>();
		// The lists commits, oldStatuses and commitTreeNodes are index-aligned; the status lookup
		// must return one entry per requested commit, in the same order, possibly null.
		for (int i = 0; i < commitTreeNodes.size(); i++) {
			ICommitTreeNode node = commitTreeNodes.get(i);
			CommitDescriptor commit = commits.get(i);
			ExternalAnalysisStatusInfo oldStatus = oldStatuses.get(i);
			ExternalAnalysisCommitInfo commitInfo = commitInfoByRevision.get(node.getRevision());

			// The old status is copied rather than replaced so that earlier processing steps,
			// partitions and types of the same commit survive; the supplier only runs when no
			// status was stored before.
			ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus, () -> new ExternalAnalysisStatusInfo(commit, true, commitInfo.getUploadTimestamp()));
			status.setMessage(commitInfo.getMessage());
			status.addPartition(commitInfo.getPartition());
			commitInfo.getTypes().forEach(status::addType);
			status.addProcessingStep(step);
			oldAndNewStatuses.add(oldStatus, status);
		}
		statusIndex.updateStatuses(oldAndNewStatuses);
	}

	@Override
	protected void markUploadAsFailed(String errorMessage, CommitDescriptor currentCommit) throws StorageException {
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.FAILED, false);
		step.addMessage("Fatal: " + errorMessage);
		ExternalAnalysisStatusInfo oldStatus = statusIndex.getStatus(currentCommit);
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus, () -> new ExternalAnalysisStatusInfo(currentCommit, true, 0L));
		// Persisted with the known old status so the index can replace exactly that entry; when no
		// status exists yet, a fresh one is created with upload timestamp 0 because the commit
		// info is not available on this path.
		status.addProcessingStep(step);
		statusIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	private void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes,
										Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision) throws StorageException {
		LOGGER.debug("Processing commits for nodes: {}", commitTreeNodes);

		processorManager.setProjectMetaIndex(projectMetaIndex);
		processorManager.initSharedIndices(elementHistoryIndex);

		metricsProcessor.setMetricsIndex(metricsIndex);
		processorManager.register(ExternalAnalysisImportInfoMetrics.class, metricsProcessor);
		processorManager.register(ExternalAnalysisImportInfoCompilationCommand.class, compilationCommandsProcessor);
		processorManager.register(ExternalAnalysisImportInfoDependencyInfo.class, dependencyProcessor);

		// Determine the last code commit, falling back to the scheduling commit
		codeCommit = RepositoryLastChangeUtils
				.findLastCommitOfType(getSchedulingCommit(), ECommitType.CODE_COMMIT, logIndex, commitDescriptorIndex)
				.orElse(getSchedulingCommit());

		PairList<String, CommitDescriptor> partitionLastUpdates = new PairList<>();
		Map<String, KeyDelta> changesByPartition = new HashMap<>();
		Map<String, List<ICommitTreeNode>> nodesByPartition = new HashMap<>();

		ExternalAnalysisCommitInfo schedulingCommitInfo = collectChangesByPartition(commitTreeNodes,
				commitInfoByRevision, partitionLastUpdates, changesByPartition, nodesByPartition);
		// A null result only happens for an empty node list, so there is nothing to persist and no
		// log entry is written.
		if (schedulingCommitInfo == null) {
			return; // nothing to do
		}
		// Must be set before the log entry is written, because the commit type of the entry
		// depends on this partition.
		schedulingCommitPartition = schedulingCommitInfo.getPartition();
		// A node without parents is the first upload on the external analysis tree; its delta
		// alone cannot describe files that vanished compared to the parent index, so the full
		// delta is computed in that case.
		boolean containsInitialExternalCommit = CollectionUtils.anyMatch(commitTreeNodes,
				node -> node.getParentRevisions().isEmpty());

		Set<String> allAddedOrEditedPaths = new HashSet<>();
		Set<String> allDeletedPaths = new HashSet<>();
		ICommitTreeNode last = CollectionUtils.getLast(commitTreeNodes);
		ExternalAnalysisResultIndex externalUploadIndex = getExternalUploadIndex(last);
		@Nullable ExternalAnalysisResultIndex parentExternalUploadIndex = null;
		// Without parent commits there is no earlier upload to compare against, and the key delta
		// stays the uploaded one.
		if (!parentedSchedulingCommit.getParentCommits().isEmpty()) {
			parentExternalUploadIndex = openExternalAnalysisResultIndexForResolvedParentCommit();
		}

		// Copied into a list so that the last-update lookup and the loop see the same fixed set of
		// partitions.
		ArrayList<String> partitionsToProcess = new ArrayList<>(changesByPartition.keySet());
		Map<String, CommitDescriptor> previousLastUpdateByPartition = partitionLastUpdateIndex
				.getPartitionToLastUpdateMap(partitionsToProcess);

		for (String partition : partitionsToProcess) {
			LOGGER.debug("Processing partition {}", partition);
			Set<String> additionalChangedPaths = determineAdditionalChangedPaths(schedulingCommitInfo,
					externalUploadIndex, nodesByPartition.get(partition), previousLastUpdateByPartition.get(partition));
			LOGGER.debug("Determined additional changed paths: {}", additionalChangedPaths);
			LOGGER.debug("Original delta: {}", changesByPartition.get(partition));
			KeyDelta keyDelta = determineKeyDeltaForPartition(partition, changesByPartition,
					containsInitialExternalCommit, additionalChangedPaths, externalUploadIndex,
					parentExternalUploadIndex);
			LOGGER.debug("Extended delta: {}", keyDelta);
			Set<UniformPath> filesWithoutAnalysisResults = storeOrExtractAddedOrChangedResults(keyDelta, partition, externalUploadIndex, additionalChangedPaths,
							previousLastUpdateByPartition.get(partition));
			LOGGER.debug("Files without analysis result: {}", filesWithoutAnalysisResults);
			// The added paths are collected before the deletes of this partition, so a path added
			// in one partition and deleted in another appears in both sets.
			allAddedOrEditedPaths.addAll(keyDelta.getAddedOrChangedKeysAsStrings());
			externalAnalysisPartitionIndex.addPartition(partition, getSchedulingCommit(),
					schedulingCommitInfo.getTypes().contains(EExternalAnalysisResultType.TEST_COVERAGE));
			// Files present in the delta but without any results in the upload are removed
			// together with explicitly deleted keys, unless a processor has asked to keep existing
			// data of this partition.
			deleteRemovedEntries(filesWithoutAnalysisResults, keyDelta.getDeletedKeysAsStrings(), partition);
			allDeletedPaths.addAll(keyDelta.getDeletedKeysAsStrings());
		}

		// Last updates are written only after all partitions are processed, so
		// determineAdditionalChangedPaths within this run still sees the previous update commits.
		partitionLastUpdateIndex.setPartitionsLastUpdated(partitionLastUpdates);
		methodLastTestedIndex.setPartitionsLastUpdated(partitionLastUpdates);

		generateAndStoreElementHistoryEntries(allAddedOrEditedPaths);

		writeRepositoryLogEntry(schedulingCommitInfo, commitTreeNodes, changesByPartition.keySet(),
				allAddedOrEditedPaths, allDeletedPaths);
	}

	/**
	 * Opens the external analysis result index of the parent commit
	 */
	private ExternalAnalysisResultIndex openExternalAnalysisResultIndexForResolvedParentCommit() throws StorageException {
		CommitResolverWithPreOpenedIndex resolver = new CommitResolverWithPreOpenedIndex(commitDescriptorIndex);
		// If the first parent cannot be resolved on the external upload branching layer, the
		// scheduling commit itself is read, which yields an empty deletion set.
		CommitDescriptor resolvedCommit = resolver
				.resolveCommit(parentedSchedulingCommit.getFirstParentCommit(), getExternalUploadBranchingLayer())
				.orElse(parentedSchedulingCommit);
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(resolvedCommit.getBranchName(), resolvedCommit.getTimestamp());
		return createExternalUploadIndex(getExternalUploadBranchingLayer().openStore(historyAccessOption));
	}

	/**
	 * Determines the key delta for a partition based on changes and external upload index.
	 */
	private static KeyDelta determineKeyDeltaForPartition(String partition,
			Map<String, KeyDelta> changesByPartition, boolean containsInitialExternalCommit,
			Set<String> additionalChangedPaths,
			ExternalAnalysisResultIndex externalUploadIndex,
			@Nullable ExternalAnalysisResultIndex parentExternalUploadIndex) throws StorageException {
		KeyDelta keyDelta = changesByPartition.get(partition);
		if (!additionalChangedPaths.isEmpty()) {
			// Additional paths are only marked as added or changed; they never contribute
			// deletions.
			keyDelta = KeyDelta.aggregateDeltas(List.of(KeyDelta.fromStrings(additionalChangedPaths, Collections.emptySet()), keyDelta));
		}
		// The full comparison against the parent index is costly, so it only runs for an initial
		// external commit or when forced by the feature toggle, and always requires a parent
		// index.
		if ((!containsInitialExternalCommit && !EFeatureToggle.FORCE_FULL_EXTERNAL_UPLOAD_DELTA.isEnabled())
				|| parentExternalUploadIndex == null) {
			return keyDelta;
		}
		Set<StorageKey> keysOfCurrentUploads = CollectionUtils.mapToSet(externalUploadIndex.getAllElementPaths(partition), StorageKey::new);
		Set<StorageKey> keysOfPreviousUploads = CollectionUtils.mapToSet(parentExternalUploadIndex.getAllElementPaths(partition), StorageKey::new);
		// Keys present in the parent upload but missing now become deletions; every current key is
		// treated as changed. Example: parent {a, b}, current {b, c} gives changed {b, c} and
		// deleted {a}.
		Set<StorageKey> deletedFileKeys = Sets.difference(keysOfPreviousUploads, keysOfCurrentUploads);
		KeyDelta externalUploadIndexDelta = new KeyDelta(keysOfCurrentUploads, deletedFileKeys);
		LOGGER.debug("Using external upload delta {}", externalUploadIndexDelta);
		return KeyDelta.aggregateDeltas(List.of(keyDelta, externalUploadIndexDelta));
	}

	/**
	 * @return Whether deleted entries should be deleted. This is false if the existing data in the partition must be
	 * kept.
	 */
	private boolean shouldHandleDeletesFor(String partition) {
		return !keepExistingDataInPartition.getOrDefault(partition, false);
	}

	/** @return Whether this points to the first upload after the last code commit */
	private boolean isFirstUploadAfterCodeCommit(CommitDescriptor lastPartitionUpdate) {
		// A partition that was never updated counts as first upload, so aggregating processors
		// start fresh.
		return lastPartitionUpdate == null || lastPartitionUpdate.getTimestamp() < codeCommit.getTimestamp();
	}

	/**
	 * Aggregates changes by partition, updates partition last update info.
	 * Returns the commit info of the last node.
	 */
	private static @Nullable ExternalAnalysisCommitInfo collectChangesByPartition(List<ICommitTreeNode> commitTreeNodes,
			Map<CommitTreeRevision, ExternalAnalysisCommitInfo> commitInfoByRevision,
			PairList<String, CommitDescriptor> partitionLastUpdates,
			Map<String, KeyDelta> changesByPartition,
			Map<String, List<ICommitTreeNode>> nodesByPartition) {
		// Each later node overwrites this, so the info of the last node is returned; nodes are
		// expected in commit order.
		ExternalAnalysisCommitInfo commit = null;
		for (ICommitTreeNode node : commitTreeNodes) {
			commit = commitInfoByRevision.get(node.getRevision());
			partitionLastUpdates.add(commit.getPartition(), commit.getCommit());
			KeyDelta delta = commit.getFileDelta();
			Collection<StorageKey> deltaDeletes = delta.getDeletedKeys();
			// Deltas of several uploads to the same partition are merged into one, so each
			// partition is processed once per batch.
			changesByPartition.merge(commit.getPartition(),
					new KeyDelta(delta.getAddedOrChangedKeys(), deltaDeletes), (d1, d2) -> d1.aggregate(List.of(d2)));
			nodesByPartition.computeIfAbsent(commit.getPartition(), x -> new ArrayList<>()).add(node);
		}
		return commit;
	}

	/**
	 * Determines paths that must be processed in addition to the uploaded delta, e.g. files changed by code commits
	 * since the last update of the partition.
	 */
	private Set<String> determineAdditionalChangedPaths(ExternalAnalysisCommitInfo commit,
														ExternalAnalysisResultIndex externalUploadIndex, List<ICommitTreeNode> nodes, @Nullable CommitDescriptor previousLastUpdateCommit)
			throws StorageException {
		String partition = commit.getPartition();
		// A merge commit can bring in arbitrary changes, so every path with results in the
		// partition is reprocessed.
		if (CollectionUtils.anyMatch(nodes, node -> node.getParentRevisions().size() > 1)) {
			// At least one of the commits to process is a merge commit, let's assume
			// the whole project changed, so we need to analyse the whole project after the merge
			LOGGER.debug("Found merge commit, so full analysis of this partition is needed");
			return new HashSet<>(externalUploadIndex.getAllElementPaths(partition));
		}

		// The first update of a partition has no earlier state whose code could have changed.
		if (previousLastUpdateCommit == null) {
			// No previous update of this partition
			LOGGER.debug("No previous commit found, so nothing to do");
			return Collections.emptySet();
		}

		Optional<ParentedCommitDescriptor> latestCommitOnBranch = commitDescriptorIndex
				.getLatestCommitForBranch(commit.getCommit().getBranchName());

		if (latestCommitOnBranch.isEmpty()) {
			LOGGER.debug("No latest commit found, so nothing to do");
			return Collections.emptySet();
		}
		// Files changed by code commits since the last partition update must be reprocessed,
		// because results stored for them may refer to outdated content; deleted files are
		// excluded.
		List<RepositoryLogFileEntry> entries = RepositoryContentUpdaterUtils.getRepositoryLogFileEntries(
				previousLastUpdateCommit.getTimestamp(), latestCommitOnBranch.get(), commitDescriptorIndex, logIndex, logFileIndex);
		LOGGER.debug("Found {} repository entries: {}", entries.size(), entries);
		return UniformPathCompatibilityUtil
				.asUniformPathStringSet(RepositoryContentUpdaterUtils.determineChangedAndStillPresentFiles(entries));
	}

	/**
	 * Writes the repository log entry for this commit to the index. If the nodes have multiple commits, adds a
	 * message explaining which commits were found since the last external upload.
	 */
	private void writeRepositoryLogEntry(ExternalAnalysisCommitInfo commit, List<ICommitTreeNode> commitTreeNodes,
										 Set<String> partitions, Set<String> addedOrEditedPaths, Set<String> deletedPaths)
			throws StorageException {
		String message = commit.getMessage();
		// A single node uses the upload message unchanged; several nodes name the upload dates,
		// and any other partitions, that are integrated in this log entry.
		if (commitTreeNodes.size() > 1) {
			Set<String> additionalPartitions = CollectionUtils.subtract(partitions, Set.of(commit.getPartition()));
			message = message + ". Integrating previously uploaded data from "
					+ StringUtils.concat(
					CollectionUtils.mapDistinct(commitTreeNodes,
							node -> DateTimeUtils.getUiFormattedDateString(node.getOriginalTimestamp())),
					", ");
			if (!additionalPartitions.isEmpty()) {
				message = message + " in partitions " + StringUtils.concat(additionalPartitions, ", ");
			}
		}

		writeRepositoryLogEntry(getSchedulingCommit(), "EA", message, commit.getUsername(), 0,
				addedOrEditedPaths.size(), deletedPaths.size(), commit.getUploadTimestamp());

		writeRepositoryLogFileEntries(getSchedulingCommit(), UniformPathCompatibilityUtil.convertCollection(addedOrEditedPaths), UniformPathCompatibilityUtil.convertCollection(deletedPaths),
				getCommitType());
	}

	/**
	 * Stores the unbuffered results such as metric schema changes and extracts the processor based results.
	 *
	 * @return List of files for which no analysis results are present in the upload.
	 */
	private Set<UniformPath> storeOrExtractAddedOrChangedResults(KeyDelta delta, String partition, ExternalAnalysisResultIndex externalUploadIndex, Set<String> additionalChangedPaths,
			CommitDescriptor lastPartitionUpdate) throws StorageException {
		Set<UniformPath> filesWithNoAnalysisResults = new HashSet<>();

		// Results are read and processed in chunks of ELEMENT_CHUNK_SIZE paths to bound memory;
		// for example, 450 paths give chunks of 200, 200 and 50.
		List<List<String>> addedFilesChunks = Lists.partition(delta.getAddedOrChangedKeysAsStrings(), ELEMENT_CHUNK_SIZE);
		for (List<String> addedFilesChunk : addedFilesChunks) {
			// Write unbuffered stuff as we go, as it does not need to be processed later.
			List<ExternalAnalysisResults> analysisResults = externalUploadIndex.getAnalysisResults(partition, addedFilesChunk);
			warnIfAnalysisResultIsMissing(additionalChangedPaths, addedFilesChunk, analysisResults);
			storeUnbufferedResults(analysisResults);
			filesWithNoAnalysisResults.addAll(extractProcessorBasedResults(UniformPathCompatibilityUtil.convertCollection(addedFilesChunk), analysisResults, partition, lastPartitionUpdate));
		}
		return filesWithNoAnalysisResults;
	}

	/**
	 * Log warning if analysis result is missing and nothing is expected
	 */
	private static void warnIfAnalysisResultIsMissing(Set<String> additionalChangedPaths, List<String> addedFiles,
													  List<ExternalAnalysisResults> analysisResults) {
		// The results list is index-aligned with the paths. A missing result for a path added only
		// because of code changes is expected and not warned about.
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisResult = analysisResults.get(i);
			if (isAnalysisResultMissing(analysisResult) && !additionalChangedPaths.contains(uniformPath)) {
				LOGGER.warn("Missing value for file " + uniformPath);
			}
		}
	}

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

	private Set<UniformPath> extractProcessorBasedResults(List<UniformPath> addedFiles, List<ExternalAnalysisResults> analysisResultsByFile,
														  String partition, CommitDescriptor lastPartitionUpdate) throws StorageException {
		Map<UniformPath, BasicTokenElementInfo> elementLookup = buildBasicTokenElementInfoLookup(addedFiles);
		Set<UniformPath> filesWithNoAnalysisResults = new HashSet<>();
		for (int i = 0; i < addedFiles.size(); i++) {
			UniformPath uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisResultsByFile.get(i);
			// A file without results is reported back so that its stale data gets deleted.
			if (isAnalysisResultMissing(analysisValues)) {
				filesWithNoAnalysisResults.add(uniformPath);
				continue;
			}

			BasicTokenElementInfo element = elementLookup.get(uniformPath);
			// Code paths need their token element for processing; non-code paths are processed
			// with a null element.
			if (uniformPath.isCodePath() && element == null) {
				LOGGER.warn("Missing file content for " + uniformPath);
				continue;
			}

			for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager.getAllProcessors()) {
				applyProcessor(partition, uniformPath, element, processor, analysisValues.getByType(processor.getResultClass()), lastPartitionUpdate);
			}
		}

		// Buffered processor output is persisted once per chunk, after all files of the chunk were
		// extracted.
		processorManager.persistAll(getSchedulingCommit());

		return filesWithNoAnalysisResults;
	}

	/**
	 * Applies a processor to process the results of a single file and a partition.
	 *
	 * @param partition The partition the file belongs to.
	 * @param uniformPath The path of the file.
	 * @param element The basic token element info for the file.
	 * @param processor The processor to apply.
	 * @param analysisResults The analysis results to process.
	 * @param lastPartitionUpdate The last update of the partition.
	 * @throws StorageException If there's an error during processing.
	 */
	private void applyProcessor(String partition, UniformPath uniformPath, BasicTokenElementInfo element,
								ExternalAnalysisResultProcessorBase processor,
								List<? extends ExternalAnalysisResult<?>> analysisResults, CommitDescriptor lastPartitionUpdate)
			throws StorageException {
		for (ExternalAnalysisResult<?> analysisResult : analysisResults) {
			// Once set, the flag stays true for the partition for the rest of this persister's
			// lifetime and suppresses deletions there.
			if (shouldKeepExistingData(processor, partition, analysisResult, lastPartitionUpdate)) {
				keepExistingDataInPartition.put(partition, true);
			}
			processor.extract(partition, uniformPath, analysisResult, getSchedulingCommit(), codeCommit, element);
		}
	}

	/**
	 * Determines whether existing data in a partition should be kept instead of being replaced by new data from the analysis result.
	 *
	 * <p>Data should be retained if:
	 * <ul>
	 *   <li>The new data is part of a partial report (a report that does not completely replace existing data).</li>
	 *   <li>It is not the first upload after the last code commit and the processor aggregates data of successive
	 *       uploads.</li>
	 * </ul>
	 *
	 * @param processor The processor being used.
	 * @param partition The partition to which the data will be written.
	 * @param analysisResult The analysis result containing the new data.
	 * @param lastPartitionUpdate The last update of the partition.
	 * @return True if existing data should be kept. False if it should be overwritten.
	 * @throws StorageException If there's an error during processing.
	 */
	private boolean shouldKeepExistingData(ExternalAnalysisResultProcessorBase processor, String partition, ExternalAnalysisResult<?> analysisResult,
										   CommitDescriptor lastPartitionUpdate) throws StorageException {
		if (processor.isPartOfPartialReport(partition, analysisResult)) {
			return true;
		}
		return !isFirstUploadAfterCodeCommit(lastPartitionUpdate) && processor.shouldAggregateDataOfSuccessiveUploads();
	}

	/**
	 * Builds a map of a {@link UniformPath} to the associated {@link BasicTokenElementInfo} for a given list of upload paths.
	 * The map allows for the efficient retrieval of code elements metadata by path during the processing of uploaded data.
	 *
	 * @param addedFiles List of uniform file paths added or modified in the upload.
	 * @return A map where each code path is paired with its corresponding {@link BasicTokenElementInfo},
	 * or null if the file is not in the index.
	 * @throws StorageException If the {@link BasicTokenElementIndex} call fails.
	 */
	private Map<UniformPath, BasicTokenElementInfo> buildBasicTokenElementInfoLookup(List<UniformPath> addedFiles) throws StorageException {
		Map<UniformPath, BasicTokenElementInfo> lookup = new HashMap<>();

		//filter out paths that are not code paths (e.g. README)
		List<UniformPath> codePaths = CollectionUtils.filter(addedFiles, UniformPath::isCodePath);

		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(UniformPathCompatibilityUtil.asUniformPathStrings(codePaths));
		// Relies on getTokenElements returning one entry per path in input order; unknown files
		// map to null.
		CollectionUtils.forEach(codePaths, elements, lookup::put);

		return lookup;
	}

	private static boolean isAnalysisResultMissing(ExternalAnalysisResults analysisValues) {
		return analysisValues == null || analysisValues.isEmpty();
	}

	/**
	 * Processes {@link ExternalAnalysisResultMetricSchemaChange} by updating the {@link MetricDirectorySchema}.
	 */
	private void storeMetricSchemaChanges(ExternalAnalysisResultMetricSchemaChange analysisResult)
			throws StorageException {
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		List<MetricDirectorySchemaEntry> schemaEntries = new ArrayList<>(metricSchemaIndex.getSchema(false).getAllEntries());

		List<String> allFiles = basicTokenElementIndex.getAllUniformPaths();
		for (MetricSchemaChangeEntry entry : analysisResult.getData()) {
			// A metric whose id is already a source is skipped, so repeated uploads do not reset
			// its values.
			if (sources.stream()
					.anyMatch(source -> source instanceof IndexMetricSource && ((IndexMetricSource) source)
							.getMetricPartition().equals(entry.getMetricId()))) {
				LOGGER.warn("The metric " + entry.getMetricId() + " is already present in the project. Skipping.");
				continue;
			}

			IndexMetricSource newMetricSource = new IndexMetricSource(entry.getMetricId());
			sources.add(newMetricSource);
			schemaEntries.add(entry.getMetricDirectoryEntry());

			// populate default values for so-far unknown files to avoid null checks when reading values
			PairList<String, Serializable> newValues = new PairList<>();
			Serializable defaultValue = (Serializable) entry.getMetricDirectoryEntry().getValueType().getDefaultValue();
			for (String file : allFiles) {
				newValues.add(file, defaultValue);
			}
			metricsIndex.setMetricValues(newValues, newMetricSource.getMetricPartition());
		}

		// Schema and sources are written once after all entries, even if every entry was skipped.
		metricSchemaIndex.setSchema(new MetricDirectorySchema(schemaEntries));
		metricSchemaIndex.setMetricSources(sources);
	}

	private void generateAndStoreElementHistoryEntries(Set<String> addedOrChangedFiles) throws StorageException {
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		for (String string : addedOrChangedFiles) {
			historyEntries.add(string,
					new ElementHistoryEntry(EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD, getSchedulingCommit(),
							EChangeEntryOrigin.EXTERNAL_UPLOAD));
		}

		elementHistoryIndex.setHistoryEntries(historyEntries);
	}

	private void deleteRemovedEntries(Set<UniformPath> filesWithoutAnalysisResults,
									  List<String> removedEntryUniformPaths, String partition) throws StorageException {
		if (!shouldHandleDeletesFor(partition)) {
			return;
		}
		List<String> pathsToDelete = Stream
				.concat(filesWithoutAnalysisResults.stream().map(UniformPath::toString), removedEntryUniformPaths.stream())
				.distinct().toList();

		for (ExternalAnalysisResultProcessorBase<?, ?> processor : processorManager.getAllProcessors()) {
			List<String> filteredPaths = processor.filterToRelevantStringPaths(pathsToDelete);
			if (filteredPaths.isEmpty()) {
				continue;
			}
			LOGGER.debug("Removing {} relevant files from {} {}", filteredPaths.size(), partition,
					processor.getResultType().getReadableName());
			List<PartitionAndPath> deletedPartitionAndPaths = CollectionUtils.map(filteredPaths,
					path -> new PartitionAndPath(partition, path));
			processor.processDeleted(deletedPartitionAndPaths, getSchedulingCommit());
		}
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return externalAnalysisResultBranchingLayer;
	}

	@Override
	protected ExternalAnalysisResultIndex createExternalUploadIndex(IStore store) {
		return new ExternalAnalysisResultIndex(store);
	}

	@Override
	protected ExternalAnalysisResultIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		return (ExternalAnalysisResultIndex) super.getExternalUploadIndex(node);
	}

}
