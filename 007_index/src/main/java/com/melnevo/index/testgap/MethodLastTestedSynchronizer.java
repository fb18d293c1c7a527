/*
 * Applies one coverage upload to the method-level test indexes. process first rewrites last-tested
 * entries for files whose coverage was deleted. It then reads the added or changed coverage keys,
 * sorts them by uniform path and runs processBatch on groups of 500, possibly in parallel. Each
 * batch classifies every method of each freshly uploaded file as covered or not and records the
 * results in the synchronized collections held by this instance. After all batches finish,
 * persistResults writes those collections into the delta, executed-method, last-tested and
 * newly-covered indexes. persistResults relies on schedulingCommit and parameters, which only
 * process sets.
 */
package com.melnevo.index.testgap;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testcoverage.CoverageAdjuster;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Updates the {@link #deltaIndex} and the new last tested index based on the delta for the
 * {@link LineCoverageIndex} of a coverage upload.
 */
public class MethodLastTestedSynchronizer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set by process. It supplies the method info index, the old last-tested indexes that are
	 * read, and the new last-tested and newly-covered indexes that are written.
	 */
	private TestInfoProcessorParameters parameters;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestCoverageDeltaIndex deltaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutedMethodIndex executedMethodIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageIndex coverageIndex;

	/**
	 * Stores which coverage files were added, changed or deleted with this coverage upload.
	 */
	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta coverageDelta;

	/** The partitions for which at least one file got covered in this upload. */
	private final Set<String> coveredPartitions = Collections.synchronizedSet(new HashSet<>());

	/** The executed methods, methods may occur multiple times. */
	private final List<AssociatedMethodInfo> executedMethods = Collections
			.synchronizedList(new ArrayList<>());

	/** Stores for which methods the update commit of the {@link MethodLastTestedIndex} shall be overwritten. */
	private final Map<MethodLastTestedIndex.AccessKey, CommitDescriptor> updatedTestInfoData = Collections
			.synchronizedMap(new HashMap<>());

	/** Stores which methods got covered after their last change in this upload and in which partition this was the case. */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsAfterChangeByPartition = Collections
			.synchronizedMap(new HashMap<>());

	/** Stores which methods got newly covered in this upload and in which partition they were covered. */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = Collections
			.synchronizedMap(new HashMap<>());

	/** Commit the uploaded coverage has been scheduled for analysis. */
	private CommitDescriptor schedulingCommit;

	/**
	 * Set by process before any profiling call, since updateDeletedEntries and the batch phase
	 * both read it through this field.
	 */
	private IProfilingMonitor profilingMonitor;

	/**
	 * Updates the {@link #deltaIndex}, the new last tested index and the {@link #executedMethodIndex} based on the delta
	 *
	 * @param parameters                       used input data to process the coverage upload for which this class is called
	 * @param executeInParallelBatchesFunction Function that can be used to execute a core function in parallel to speed
	 *                                         up performance
	 */
	@SuppressWarnings("unchecked")
	public void process(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
						   IProfilingMonitor profilingMonitor,
						   ExecuteInParallelBatchesFunction executeInParallelBatchesFunction)
			throws StorageException, ExecutionException {
		// These must be assigned before updateDeletedEntries runs, because that method and
		// persistResults read them from the fields rather than from parameters.
		this.schedulingCommit = schedulingCommit;
		this.parameters = parameters;
		this.profilingMonitor = profilingMonitor;

		// Deletions are handled before the early return below, so an upload that only removes
		// coverage still updates the new last-tested index.
		updateDeletedEntries();

		List<PartitionAndPath> changedCoverageInfoKeys = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getAddedOrChangedKeysAsStrings());
		// With no added or changed coverage nothing is collected, so persistResults is skipped
		// entirely, including the newly-covered writes.
		if (changedCoverageInfoKeys.isEmpty()) {
			return;
		}

		// Sorting by path gives each batch a contiguous, repeatable range of files.
		changedCoverageInfoKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));

		profilingMonitor.startProfiling("processing batches");
		// Batches of up to 500 keys may run concurrently. The unchecked cast is needed because the
		// batch arrives untyped, which is why the SuppressWarnings annotation is on this method.
		executeInParallelBatchesFunction.executeParallelBatches(changedCoverageInfoKeys,
				batch -> processBatch(schedulingCommit, parameters, (List<PartitionAndPath>) batch), 500);
		profilingMonitor.stopProfiling("processing batches");
		profilingMonitor.startProfiling("persisting results");

		// Runs only after every batch has returned, so it sees the complete contents of the shared
		// collections.
		persistResults();
		profilingMonitor.stopProfiling("persisting results");
	}

	@SuppressWarnings({"checkstyle:NoWhitespaceAfter"})

	/** Processes a batch of PartitionAndPaths. */
	private void processBatch(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
							  List<PartitionAndPath> changedCoverageInfoKeysBatch)
			throws StorageException {
		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath = coverageIndex
				.getCoverageInfos(changedCoverageInfoKeysBatch);
		// Keeps only coverage whose upload timestamp equals the scheduling commit's timestamp. For
		// example, with a scheduling commit at 1000, an entry stamped 1000 is processed and one
		// stamped 900 is ignored, even though both keys appear in the delta.
		List<Map.Entry<PartitionAndPath, LineCoverageInfo>> relevantEntries = CollectionUtils
				.filter(coverageInfosByPartitionAndPath.entrySet(),
						entry -> entry.getValue().getUploadCommitTimestamp() == schedulingCommit.getTimestamp());

		List<String> uniformPaths = CollectionUtils.map(relevantEntries, e -> e.getKey().getUniformPath());

		// A path with no method container gets no map entry and is skipped silently in the loop
		// below.
		Map<String, MethodInfoContainer> containers = parameters.getMethodInfoIndex()
				.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(uniformPaths);

		Map<String, TokenElementLineInfo> tokenElementLineInfos = tokenElementLineInfoIndex
				.getLineInfosByPaths(uniformPaths);

		List<PartitionAndPath> relevantPartitionsAndPaths = CollectionUtils.map(relevantEntries,
				Map.Entry::getKey);
		// The previous last-covered commits for every method in the batch are fetched in one pass,
		// instead of one lookup per file.
		Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits = getLastCoverageCommits(
				relevantPartitionsAndPaths, containers);

		Set<String> testCodePaths = getTestCodePathsInDelta(tokenElementLineInfos);

		// Only the first old index's partition map is used. When there are no old indexes the map
		// stays empty, so every relevant covered method counts as newly covered.
		Map<String, CommitDescriptor> partitionToLastUpdateMap = Collections.emptyMap();
		if (!parameters.getOldLastTestedIndexes().isEmpty()) {
			partitionToLastUpdateMap = parameters.getOldLastTestedIndexes().get(0).getPartitionToLastUpdateMap();
		}

		for (Map.Entry<PartitionAndPath, LineCoverageInfo> entry : relevantEntries) {
			String uniformPath = entry.getKey().getUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);
			TokenElementLineInfo tokenElementLineInfo = tokenElementLineInfos.get(uniformPath);
			if (container == null) {
				continue;
			}
			// A file with methods but no token line info cannot map offsets to lines, so its
			// coverage is dropped with a warning.
			if (tokenElementLineInfo == null) {
				LOGGER.warn("The file '" + uniformPath + "'"
						+ " for which coverage was uploaded does not exist. Skipping.");
				continue;
			}

			processCoverageForFile(entry.getKey().getPartition(), uniformPath, container, entry.getValue(),
					tokenElementLineInfo, lastCoverageCommits, testCodePaths.contains(uniformPath),
					partitionToLastUpdateMap);
		}
	}

	/**
	 * Collects the batch paths flagged as test code. processCoverageForFile gets this as a
	 * per-file boolean that feeds isRelevantForTgaTreemap.
	 */
	private static Set<String> getTestCodePathsInDelta(Map<String, TokenElementLineInfo> tokenElementLineInfos) {
		Set<String> testCodePaths = new HashSet<>();
		tokenElementLineInfos.forEach((uniformPath, tokenElementLineInfo) -> {
			if (tokenElementLineInfo.isTestCode()) {
				testCodePaths.add(uniformPath);
			}
		});
		return testCodePaths;
	}

	/**
	 * For files whose coverage was deleted, each method's latest commit from the old last-tested
	 * indexes is written again into the new index, using timestamp 0 instead of a scheduling
	 * timestamp. Methods with no earlier entry get no entry.
	 */
	private void updateDeletedEntries() throws StorageException {
		profilingMonitor.startProfiling("updating deleted entries");
		List<PartitionAndPath> deletedKeys = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getDeletedKeysAsStrings());
		// Profiling is stopped before the early return so that every start has a matching stop.
		if (deletedKeys.isEmpty()) {
			profilingMonitor.stopProfiling("updating deleted entries");
			return;
		}
		deletedKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));

		// Batches of 500 paths keep each method-container and old-index lookup bounded.
		for (List<PartitionAndPath> deletedKeyBatch : Lists.partition(deletedKeys, 500)) {
			List<String> uniformPaths = CollectionUtils.map(deletedKeyBatch, PartitionAndPath::getUniformPath);
			Map<String, MethodInfoContainer> containers = parameters.getMethodInfoIndex()
					.getMethodContainersWithoutCrossAnnotationInfoByUniformPath(uniformPaths);

			Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits = getLastCoverageCommits(
					deletedKeyBatch, containers);

			PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> updatedEntries = new PairList<>();
			for (Map.Entry<Pair<String, MethodLocation>, CommitDescriptor> entry : lastCoverageCommits
					.entrySet()) {
				Pair<String, MethodLocation> key = entry.getKey();
				MethodLocation methodId = key.getSecond();
				updatedEntries.add(
						new MethodLastTestedIndex.AccessKey(key.getFirst(), methodId.getUniformPath(),
								methodId.getRegion()),
						entry.getValue());
			}
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(updatedEntries, 0);
		}
		profilingMonitor.stopProfiling("updating deleted entries");
	}

	/**
	 * Returns the commit in which the methods have been last covered.
	 */
	private Map<Pair<String, MethodLocation>, CommitDescriptor> getLastCoverageCommits(
			List<PartitionAndPath> relevantPartitionsAndPaths,
			Map<String, MethodInfoContainer> containers) throws StorageException {
		// The partition-to-methods map lets each old index answer for all partitions of the batch
		// in a single query.
		SetMap<String, MethodLocation> uniformPathsAndRegionsByPartition = buildRelevantPathsAndRegionsListWithPartitions(
				relevantPartitionsAndPaths, containers);
		Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits = new HashMap<>();

		// TODO memory could be reduced by directly operating on the batches instead of keeping a map of all
		// lastChangedCommits in each loop iteration.
		for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
			MethodLastTestedIndex oldTestInfoIndex = parameters.getOldLastTestedIndexes().get(i);
			List<AssociatedMethodTestInfo> lastChangeTimestampsInIndex = oldTestInfoIndex
					.getTestInfosForMethodLocationsInPartitions(uniformPathsAndRegionsByPartition);
			for (AssociatedMethodTestInfo lastChange : lastChangeTimestampsInIndex) {
				Pair<String, MethodLocation> key = new Pair<>(lastChange.getPartition(), lastChange.getLocation());
				lastCoverageCommits.merge(key, lastChange.getCommit(), CommitDescriptor::max);
			}
		}
		return lastCoverageCommits;
	}

	/**
	 * Groups every method region of each listed file under the file's partition. The same path
	 * listed under two partitions is added under each partition, and files without a container add
	 * nothing.
	 */
	private static SetMap<String, MethodLocation> buildRelevantPathsAndRegionsListWithPartitions(
			List<PartitionAndPath> relevantPartitionsAndPaths, Map<String, MethodInfoContainer> containers) {
		SetMap<String, MethodLocation> uniformPathsAndRegions = new SetMap<>();

		for (PartitionAndPath relevantPartitionsAndPath : relevantPartitionsAndPaths) {
			String uniformPath = relevantPartitionsAndPath.getUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);
			if (container == null) {
				continue;
			}

			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
				uniformPathsAndRegions.add(relevantPartitionsAndPath.getPartition(),
						new MethodLocation(uniformPath, entry.getKey()));
			}
		}

		return uniformPathsAndRegions;
	}

	/**
	 * Goes through all methods of a MethodInfoContainer and checks whether the coverage should be added to the
	 * delta-driven global index. If this is the case, the method is added to the respective index.
	 */
	private void processCoverageForFile(String partition, String uniformPath,
			MethodInfoContainer container, LineCoverageInfo coverageInfo,
			TokenElementLineInfo tokenElementLineInfo,
			Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageTimestamps, boolean pathIsTestCode,
			Map<String, CommitDescriptor> oldPartitionToLastUpdateMap) throws StorageException {
		boolean coveredAtLeastOneMethod = false;

		// The raw converter is used because method regions are offsets into the unfiltered file
		// text.
		LineOffsetConverter rawLineOffsetConverter = tokenElementLineInfo.getRawLineOffsetConverter();

		// Called before the covered lines are read from coverageInfo, so the check below uses
		// lines taken after this correction.
		CoverageAdjuster.correctLineCoverage(uniformPath, tokenElementLineInfo, coverageInfo,
				true);
		CompactLines coveredLines = coverageInfo.getCoveredLines();

		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();
			LineBasedRegion lineBasedRegion = getUnfilteredLineRegion(rawLineOffsetConverter, region);
			// An uncovered method carries its previous last-tested commit over into
			// updatedTestInfoData, when one exists. A method that was never tested gets no entry.
			if (!coveredLines.containsAny(lineBasedRegion)) {
				Optional<CommitDescriptor> lastTestCommit = getLastTestCommit(partition, uniformPath, lastCoverageTimestamps, region);
				lastTestCommit.ifPresent(commitDescriptor -> addUpdatedTestInfoData(partition, uniformPath, region, commitDescriptor));
				continue;
			}

			MethodInfo methodInfo = entry.getValue();
			// A covered method is listed as executed and gets the scheduling commit as its
			// last-tested commit. This overrides any older commit for the same key.
			executedMethods.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
			addUpdatedTestInfoData(partition, uniformPath, region, schedulingCommit);
			// Newly-covered tracking applies only to methods the method info marks as relevant,
			// given whether the file is test code.
			if (methodInfo.isRelevantForTgaTreemap(pathIsTestCode)) {
				updateNewlyCoveredMethods(partition, uniformPath, lastCoverageTimestamps, entry, region, oldPartitionToLastUpdateMap);
			}

			coveredAtLeastOneMethod = true;
		}

		// A partition is reported as covered only if at least one of its methods hit a covered
		// line.
		if (coveredAtLeastOneMethod) {
			coveredPartitions.add(partition);
		}
	}

	private static Optional<CommitDescriptor> getLastTestCommit(String partition, String uniformPath, Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageTimestamps,
																OffsetBasedRegion region) {
		// Returns empty when no old last-tested index had an entry for this partition and method.
		return Optional.ofNullable(lastCoverageTimestamps.get(new Pair<>(partition, new MethodLocation(uniformPath, region))));
	}

	private void addUpdatedTestInfoData(String partition, String uniformPath, OffsetBasedRegion region, CommitDescriptor testCommit) {
		// Multiple batches call this at once, so the write goes through the synchronized map. A
		// repeated key keeps its last value.
		updatedTestInfoData.put(new MethodLastTestedIndex.AccessKey(partition, uniformPath, region), testCommit);
	}

	private void updateNewlyCoveredMethods(String partition, String uniformPath, Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageTimestamps, Map.Entry<OffsetBasedRegion, MethodInfo> entry, OffsetBasedRegion region, Map<String, CommitDescriptor> oldPartitionToLastUpdateMap) {
		CommitDescriptor lastTest = lastCoverageTimestamps.get(new Pair<>(partition, new MethodLocation(uniformPath, region)));
		// The method counts as newly covered when its partition has no last-update commit, it has
		// no last-test commit, or the two differ. For example, a partition last updated at c5 and
		// a method last tested at c5 is skipped, while one last tested at c3 is added.
		if (oldPartitionToLastUpdateMap.get(partition) == null || lastTest == null || !oldPartitionToLastUpdateMap.get(partition).equals(lastTest)) {
			// computeIfAbsent is atomic on the synchronized map, and each list is synchronized
			// itself because several batches may append to the same partition.
			newlyCoveredMethodsByPartition.computeIfAbsent(partition, p -> Collections.synchronizedList(new ArrayList<>()))
					.add(new MethodLocation(uniformPath, region));
		}
		if (isNewlyCoveredAfterChange(partition, uniformPath, region, entry.getValue(), lastCoverageTimestamps)) {
			newlyCoveredMethodsAfterChangeByPartition.computeIfAbsent(partition, p -> Collections.synchronizedList(new ArrayList<>()))
					.add(new MethodLocation(uniformPath, region));
		}
	}

	/** Returns the line based region in the given unfiltered file for the given raw region. */
	private static LineBasedRegion getUnfilteredLineRegion(LineOffsetConverter rawLineOffsetConverter,
			SimpleRegion unfilteredRegion) {
		// Both the start and end offsets go through the same converter, so the resulting line
		// range spans every line the method touches.
		int lineStart = rawLineOffsetConverter.getLine(unfilteredRegion.getStart());
		int lineEnd = rawLineOffsetConverter.getLine(unfilteredRegion.getEnd());
		return new LineBasedRegion(lineStart, lineEnd);
	}

	/**
	 * Stores the result in the new last tested index and the {@link #deltaIndex}.
	 */
	private void persistResults() throws StorageException {
		// The same non-empty partition set goes to both the delta index and the new last-tested
		// index.
		if (!coveredPartitions.isEmpty()) {
			deltaIndex.addPartitionWithCoverage(schedulingCommit, coveredPartitions);
			parameters.getNewLastTestedIndex().addPartitions(coveredPartitions);
		}
		if (!executedMethods.isEmpty()) {
			executedMethodIndex.addExecutedMethods(schedulingCommit, executedMethods);
		}

		if (!updatedTestInfoData.isEmpty()) {
			// Every collected entry is written with the scheduling commit's timestamp.
			// Deleted-file entries were already written earlier with 0.
			parameters.getNewLastTestedIndex().setLastTestedTimestamps(PairList.fromMap(updatedTestInfoData),
					schedulingCommit.getTimestamp());
		}

		// Both newly-covered writes run even when their maps are empty.
		parameters.getNewlyCoveredMethodsIndex().storeMethodsAsNewlyCovered(schedulingCommit,
				newlyCoveredMethodsByPartition, NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED);
		parameters.getNewlyCoveredMethodsIndex().storeMethodsAsNewlyCovered(schedulingCommit,
				newlyCoveredMethodsAfterChangeByPartition,
				NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
	}

	/** Returns true if the given method is newly covered since its last change. */
	private static boolean isNewlyCoveredAfterChange(String partition, String uniformPath,
			OffsetBasedRegion region, MethodInfo methodInfo,
			Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageTimestamps) {
		Optional<CommitDescriptor> lastTestCommit = getLastTestCommit(partition, uniformPath, lastCoverageTimestamps, region);
		// True when the method was never tested, or when its last change is strictly later than
		// its last test. For example, a change at 200 after a test at 150 gives true, while a test
		// at 200 gives false.
		return lastTestCommit.isEmpty() ||
				methodInfo.getLastChangedTimestamp() > lastTestCommit.get().getTimestamp();
	}
}
