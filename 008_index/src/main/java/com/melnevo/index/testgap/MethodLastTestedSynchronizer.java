package com.melnevo.index.testgap;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.resource.CoverageAdjustmentData;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testcoverage.CoverageAdjuster;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex.AccessKey;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.compare.ComparableUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Stores the data required for the test gap analysis (see
 * {@link ETestGapState}) based on incoming coverage. This means,
 * iterating over all coverage entries since the coverage distiller run after
 * which the test info processor has last been run and updating the indexes
 * accordingly:
 * <ul>
 * <li>{@link ExecutedMethodIndex}
 * <li>{@link MethodLastTestedIndex}
 * <li>{@link TestCoverageDeltaIndex}
 * </ul>
 * <p>
 * Note: It is not ensured that this commit's coverage information has already
 * been uploaded to the coverage index. Therefore, searching for this commit's
 * coverage infos in the {@link LineCoverageIndex} may
 * return <code>null</code>. Hence, we keep track of the covered partitions
 * together with the scheduling commit in the coverage delta index. At the time
 * of querying, this is already ensured and maintained by the distiller data
 * service subscription.
 */
public class MethodLastTestedSynchronizer {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameters common for all interval processor runs. */
	private TestInfoProcessorParameters parameters;

	/** Index for tracking the partitions that received coverage per commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestCoverageDeltaIndex deltaIndex;

	/** Index for tracking the executed methods per test run */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutedMethodIndex executedMethodIndex;

	/** Index used for retrieving the paths that contain test code. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/** Index used for retrieving coverage data. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageIndex coverageIndex;

	/** Delta that the coverage index delivers. */
	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta coverageDelta;

	/**
	 * All partitions for which coverage was uploaded with the current
	 * uploadCommit.
	 */
	private final Set<String> coveredPartitions = Collections.synchronizedSet(new HashSet<>());

	/** All methods that were executed in the current commit. */
	private final List<AssociatedMethodInfo> executedMethods = Collections
			.synchronizedList(new ArrayList<>());

	/**
	 * Last time when tests were run for the specific method,partition
	 * combinations.
	 */
	private final Map<AccessKey, CommitDescriptor> updatedTestInfoData = Collections.synchronizedMap(new HashMap<>());

	/**
	 * List which will contain the union of all newly covered methods across all
	 * knows partitions that were affected by the change with the current
	 * uploadCommit. This differs from
	 * {@link #newlyCoveredMethodsByPartition} by only containing newly
	 * covered methods which were also changed after their last test in the
	 * respective partitions.
	 */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsAfterChangeByPartition = Collections
			.synchronizedMap(new HashMap<>());

	/**
	 * List which will contain the union of all newly covered methods across all
	 * knows partitions that were affected by the change with the current
	 * uploadCommit.
	 */
	private final Map<String, List<MethodLocation>> newlyCoveredMethodsByPartition = Collections
			.synchronizedMap(new HashMap<>());

	/** The commit for which the change is scheduled. */
	private CommitDescriptor schedulingCommit;

	/** The profiling monitor to track the required runtime during the processing */
	private IProfilingMonitor profilingMonitor;

	/**
	 * Calculates the last test timestamps for the test gap analysis.
	 */
	public void process(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
						IProfilingMonitor profilingMonitor, ExecuteInParallelBatchesFunction executeInParallelBatchesFunction)
			throws StorageException, ExecutionException {
		this.schedulingCommit = schedulingCommit;
		this.parameters = parameters;
		this.profilingMonitor = profilingMonitor;

		// Deleted coverage keys are handled before the early return below, so a run whose delta
		// only removes coverage still rewrites the affected last-tested entries.
		updateDeletedEntries();

		List<PartitionAndPath> changedCoverageInfoKeys = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getAddedOrChangedKeysAsStrings());
		// With no added or changed coverage keys nothing is processed or persisted, so none of the
		// indexes receive an entry for this scheduling commit.
		if (changedCoverageInfoKeys.isEmpty()) {
			return;
		}
		// Sorting by uniform path keeps keys of the same file, across partitions, next to each
		// other, so the 500-key batches tend to share method container and test-code lookups.
		changedCoverageInfoKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));
		profilingMonitor.startProfiling("processing batches");
		// Batches may run in parallel and all write into the shared collections, which is why
		// those fields are synchronized wrappers; persisting waits until every batch has finished.
		executeInParallelBatchesFunction.executeParallelBatches(changedCoverageInfoKeys,
			batch -> processBatch(schedulingCommit, parameters, batch), 500);
		profilingMonitor.stopProfiling("processing batches");
		profilingMonitor.startProfiling("persisting results");
		persistResults();
		profilingMonitor.stopProfiling("persisting results");
	}

	private void processBatch(CommitDescriptor schedulingCommit, TestInfoProcessorParameters parameters,
							  List<PartitionAndPath> changedCoverageInfoKeysBatch) throws StorageException {
		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath = coverageIndex
			.getCoverageInfos(changedCoverageInfoKeysBatch);

		// Only coverage uploaded exactly at the scheduling commit's timestamp counts; entries that
		// changed in the delta but carry another upload timestamp are dropped here.
		List<Entry<PartitionAndPath, LineCoverageInfo>> relevantEntries = CollectionUtils
			.filter(coverageInfosByPartitionAndPath.entrySet(),
				entry -> entry.getValue().getUploadCommitTimestamp() == schedulingCommit.getTimestamp());

		List<UniformPath> uniformPaths = CollectionUtils.map(relevantEntries,
			entry -> entry.getKey().toUniformPath());

		Map<UniformPath, MethodInfoContainer> containers = parameters
				.getMethodInfoIndex().getMethodContainersWithoutCrossAnnotationInfoByUniformPath(uniformPaths);

		List<String> uniformPathStrings = UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths);
		Map<String, Boolean> testCodeByPaths = tokenElementLineInfoIndex
			.getTestCodeByPaths(uniformPathStrings);
		Map<String, CoverageAdjustmentData> coverageAdjustmentData = tokenElementLineInfoIndex
			.getCoverageAdjustmentDataByPaths(uniformPathStrings);

		List<PartitionAndPath> relevantPartitionsAndPaths = CollectionUtils.map(relevantEntries, Entry::getKey);
		Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits = getLastCoverageCommits(
				relevantPartitionsAndPaths, containers);

		Set<UniformPath> testCodePaths = getTestCodePathsInDelta(testCodeByPaths);

		// The last-upload map is taken from the first old last-tested index only; with no old
		// indexes it stays empty, and every covered method counts as newly covered.
		Map<String, CommitDescriptor> partitionToLastUpdateMap = Collections.emptyMap();
		if (!parameters.getOldLastTestedIndexes().isEmpty()) {
			partitionToLastUpdateMap = (parameters.getOldLastTestedIndexes()).get(0)
					.getPartitionToLastUploadMap();
		}
		TestGapEnablementChecker tgaEnablementChecker = new TestGapEnablementChecker(uniformPaths,
			parameters.getCodeScopesMappingIndex(),
			parameters.getTgaEnablementPerCodeScope());

		for (Entry<PartitionAndPath, LineCoverageInfo> entry : relevantEntries) {
			UniformPath uniformPath = entry.getKey().toUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);
			CoverageAdjustmentData adjustmentData = coverageAdjustmentData
					.get(uniformPath.toStringAsMigrationFrontier());
			// The container check comes first, so a missing container skips the file silently,
			// while a missing adjustment entry is logged as a warning.
			if (container == null) {
				// If we do not find a container for this path, it could be a
				// part of the test execution or just a path that we don't care
				// about.
				continue;
			}
			if (adjustmentData == null) {
				LOGGER.warn("The file '" + uniformPath
						+ "' for which coverage was uploaded does not exist. Skipping.");
				continue;
			}

			processCoverageForFile(entry.getKey().getPartition(), uniformPath, container, entry.getValue(),
								adjustmentData, lastCoverageCommits, testCodePaths.contains(uniformPath), partitionToLastUpdateMap, tgaEnablementChecker.isTgaEnabled(uniformPath));
		}
	}

	/**
	 * Calculates the paths of the code files in the delta that are test code based on the given mapping of paths
	 * to whether they are test code.
	 *
	 * @param testCodeByPaths Paths with the information if they are part of test code or not
	 * @return Set of all found code paths that are part of test code
	 */
	private static Set<UniformPath> getTestCodePathsInDelta(Map<String, Boolean> testCodeByPaths) {
		// A path maps to test code only when its value is exactly TRUE; a null or FALSE value
		// leaves the path out of the set.
		return testCodeByPaths.entrySet().stream().filter(e -> Boolean.TRUE.equals(e.getValue()))
				.map(e -> UniformPathCompatibilityUtil.convert(e.getKey())).collect(Collectors.toSet());
	}

	/** Updates all entries that were deleted since the last run. */
	private void updateDeletedEntries() throws StorageException {
		profilingMonitor.startProfiling("updating deleted entries");
		List<PartitionAndPath> deletedKeys = PartitionIndexBase
				.getPartitionAndPaths(coverageDelta.getDeletedKeysAsStrings());
		if (deletedKeys.isEmpty()) {
			profilingMonitor.stopProfiling("updating deleted entries");
			return;
		}

		deletedKeys.sort(Comparator.comparing(PartitionAndPath::getUniformPath));
		// Deleted keys are processed in sequential batches of 500, unlike the parallel path used
		// for added or changed keys.
		for (List<PartitionAndPath> deletedKeyBatch : Lists.partition(deletedKeys, 500)) {

			List<UniformPath> uniformPaths = CollectionUtils.map(deletedKeyBatch, PartitionAndPath::toUniformPath);
			Map<UniformPath, MethodInfoContainer> containers = parameters
					.getMethodInfoIndex().getMethodContainersWithoutCrossAnnotationInfoByUniformPath(uniformPaths);

			Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits = getLastCoverageCommits(
					deletedKeyBatch, containers);

			PairList<AccessKey, CommitDescriptor> updatedEntries = new PairList<>();
			for (Entry<Pair<String, MethodLocation>, CommitDescriptor> entry : lastCoverageCommits
					.entrySet()) {

				Pair<String, MethodLocation> key = entry.getKey();
				MethodLocation methodId = key.getSecond();

				updatedEntries.add(new AccessKey(key.getFirst(), methodId.getUniformPath(), methodId.getRegion()),
						entry.getValue());
			}
			// Each batch reinstates the last known test commits from the old indexes for the
			// deleted paths, passing 0 as the timestamp argument instead of the scheduling
			// commit's timestamp.
			parameters.getNewLastTestedIndex()
					.setLastTestedTimestamps(updatedEntries, 0L);
		}
		profilingMonitor.stopProfiling("updating deleted entries");
	}

	/**
	 * Returns the last commit per partition and method location for which we
	 * know that a test for this method has been executed, looked up in the old
	 * last tested indexes. Method locations without a known test run have no
	 * entry.
	 *
	 * @param relevantPartitionsAndPaths A list of paths that have to be analyzed
	 *                                   and their corresponding partitions
	 * @param containers                 the containers of the affected paths
	 * @return a map containing the pairs of MethodLocations connected to the
	 * respective partitions as keys and their possible newest
	 * {@link CommitDescriptor} of the test run as values
	 */
	private Map<Pair<String, MethodLocation>, CommitDescriptor> getLastCoverageCommits(
			List<PartitionAndPath> relevantPartitionsAndPaths, Map<UniformPath, MethodInfoContainer> containers)
			throws StorageException {
		SetMap<String, MethodLocation> uniformPathsAndRegionsByPartition = buildRelevantPathsAndRegionsListWithPartitions(
				relevantPartitionsAndPaths, containers);

		Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageCommits = new HashMap<>();

		// Every old index is consulted, and the merge keeps the newer commit per key, so the
		// result does not depend on the order of the old indexes.
		for (int i = 0; i < parameters.getOldLastTestedIndexes().size(); i++) {
			MethodLastTestedIndex oldTestInfoIndex = (parameters.getOldLastTestedIndexes()).get(i);
			List<AssociatedMethodTestInfo> lastChangeTimestampsInIndex = oldTestInfoIndex
					.getTestInfosForMethodLocationsInPartitions(uniformPathsAndRegionsByPartition);
			for (AssociatedMethodTestInfo lastChange : lastChangeTimestampsInIndex) {
				Pair<String, MethodLocation> key = new Pair<>(lastChange.getPartition(), lastChange.getLocation());
				// We want to keep the newest commit
				lastCoverageCommits
					.merge(key, lastChange.getCommit(), (existing, candidate) -> ComparableUtils.max(existing, candidate));
			}
		}
		return lastCoverageCommits;
	}

	/**
	 * Builds a map from each partition to the locations of the methods contained
	 * in the given paths of that partition.
	 *
	 * @param relevantPartitionsAndPaths A list of paths that have to be analyzed
	 *                                   and their corresponding partitions
	 * @param containers                 the containers of the affected paths
	 * @return the method locations of the containers grouped by partition
	 */
	private static SetMap<String, MethodLocation> buildRelevantPathsAndRegionsListWithPartitions(
			List<PartitionAndPath> relevantPartitionsAndPaths, Map<UniformPath, MethodInfoContainer> containers) {
		SetMap<String, MethodLocation> uniformPathsAndRegions = new SetMap<>();
		for (PartitionAndPath relevantPartitionsAndPath : relevantPartitionsAndPaths) {
			UniformPath uniformPath = relevantPartitionsAndPath.toUniformPath();
			MethodInfoContainer container = containers.get(uniformPath);
			// Paths without a method container add no method locations, so they never appear in
			// the last coverage lookup.
			if (container == null) {
				continue;
			}
			for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
				uniformPathsAndRegions.add(relevantPartitionsAndPath.getPartition(),
						new MethodLocation(uniformPath, entry.getKey()));
			}
		}
		return uniformPathsAndRegions;
	}

	/**
	 * Processes the coverage for a specific file in a partition
	 *
	 * @param partition                  the name of the partition that is analyzed
	 * @param uniformPath                the path that is analyzed
	 * @param container                  the {@link MethodInfoContainer} for the specified
	 *                                   uniformPath
	 * @param coverageInfo               the coverage for the file specified with
	 *                                   uniformPath
	 * @param adjustmentData             meta-data used to adjust the coverage information
	 * @param lastCoverageTimestamps     the map containing possible previous
	 *                                   coverage of methods
	 * @param pathIsTestCode             whether the file given by the uniform path is
	 *                                   itself part of test code or not
	 * @param partitionToLastUpdateMap   map of all the partitions to the respective
	 *                                   seen last upload commits
	 * @param isTgaEnabled               Whether test gap analysis was enabled for this path
	 */
	private void processCoverageForFile(String partition, UniformPath uniformPath, MethodInfoContainer container,
										LineCoverageInfo coverageInfo, CoverageAdjustmentData adjustmentData,
										Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageTimestamps, boolean pathIsTestCode,
										Map<String, CommitDescriptor> partitionToLastUpdateMap, boolean isTgaEnabled) {
		boolean coveredAtLeastOneMethod = false;
		// Adjustment runs before the covered lines are read, and it changes the given coverage
		// info in place.
		CoverageAdjuster.correctLineCoverage(uniformPath.toStringAsMigrationFrontier(), adjustmentData, coverageInfo,
				true);
		CompactLines coveredLines = coverageInfo.getCoveredLines();
		for (Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();
			MethodInfo methodInfo = entry.getValue();
			// A method counts as executed if any line of its line-based region is covered; a
			// single covered line is enough.
			if (!coveredLines.containsAny(methodInfo.getLineBasedRegion())) {
				// Uncovered methods keep their previously known test commit so it carries over
				// into the new last-tested index; with no known previous test, no entry is
				// written.
				Optional<CommitDescriptor> lastTestCommit = getLastTestCommit(partition, uniformPath,
						lastCoverageTimestamps, region);
				lastTestCommit.ifPresent(
						commitDescriptor -> addUpdatedTestInfoData(partition, uniformPath, region, commitDescriptor));
				continue;
			}

			executedMethods.add(new AssociatedMethodInfo(uniformPath, region, methodInfo));
			// Covered methods get the scheduling commit as their new last test commit, which
			// replaces any older commit for the same partition and method.
			addUpdatedTestInfoData(partition, uniformPath, region, schedulingCommit);
			if (methodInfo.isRelevantForTgaTreemap(pathIsTestCode, isTgaEnabled)) {
				updateNewlyCoveredMethods(partition, uniformPath, lastCoverageTimestamps, entry, region,
						partitionToLastUpdateMap);
			}

			coveredAtLeastOneMethod = true;
		}

		// A partition is recorded as covered only if at least one method in one of its files was
		// covered. Files with coverage that hits no method do not count.
		if (coveredAtLeastOneMethod) {
			coveredPartitions.add(partition);
		}
	}

	/**
	 * Returns the timestamp of the last coverage upload for the given triple of
	 * partition, {@link UniformPath} and {@link OffsetBasedRegion}.
	 */
	private static Optional<CommitDescriptor> getLastTestCommit(String partition, UniformPath uniformPath,
																Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageTimestamps,
																OffsetBasedRegion region) {
		return Optional
				.ofNullable(lastCoverageTimestamps.get(new Pair<>(partition, new MethodLocation(uniformPath, region))));
	}

	/** Updates the last tested index with the timestamp. */
	private void addUpdatedTestInfoData(String partition, UniformPath uniformPath, OffsetBasedRegion region,
										CommitDescriptor testCommit) {
		updatedTestInfoData.put(new AccessKey(partition, uniformPath, region), testCommit);
	}

	/** Updates the newly covered methods list. */
	private void updateNewlyCoveredMethods(String partition, UniformPath uniformPath,
										   Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageTimestamps,
										   Entry<OffsetBasedRegion, MethodInfo> entry, OffsetBasedRegion region,
										   Map<String, CommitDescriptor> oldPartitionToLastUpdateMap) {
		CommitDescriptor lastTest = lastCoverageTimestamps
				.get(new Pair<>(partition, new MethodLocation(uniformPath, region)));
		// A method counts as newly executed when its partition has no recorded last upload, it has
		// no known previous test, or its last test was not the partition's most recent upload. A
		// method that was also covered by that latest upload is not counted again.
		if (oldPartitionToLastUpdateMap.get(partition) == null || lastTest == null
				|| !oldPartitionToLastUpdateMap.get(partition).equals(lastTest)) {
			// Per-partition lists are synchronized because parallel batches can add to the same
			// partition's list at the same time.
			newlyCoveredMethodsByPartition
					.computeIfAbsent(partition, p -> Collections.synchronizedList(new ArrayList<>()))
					.add(new MethodLocation(uniformPath, region));
		}
		if (isNewlyCoveredAfterChange(partition, uniformPath, region, entry.getValue(), lastCoverageTimestamps)) {
			newlyCoveredMethodsAfterChangeByPartition
					.computeIfAbsent(partition, p -> Collections.synchronizedList(new ArrayList<>()))
					.add(new MethodLocation(uniformPath, region));
		}
	}

	/** Persists all data to the indexes. */
	private void persistResults() throws StorageException {
		// Covered partitions are written to both the coverage delta index and the new last-tested
		// index, so later queries can tell which partitions had coverage at this commit.
		if (!coveredPartitions.isEmpty()) {
			deltaIndex.addPartitionWithCoverage(schedulingCommit, coveredPartitions);
			parameters.getNewLastTestedIndex().addPartitions(coveredPartitions);
		}

		if (!executedMethods.isEmpty()) {
			executedMethodIndex.addExecutedMethods(schedulingCommit, executedMethods);
		}

		if (!updatedTestInfoData.isEmpty()) {
			parameters.getNewLastTestedIndex()
					.setLastTestedTimestamps(PairList.fromMap(updatedTestInfoData), schedulingCommit.getTimestamp());
		}

		// The newly covered maps are stored even when they are empty; the other writes above are
		// skipped when their collections are empty.
		parameters.getNewlyCoveredMethodsIndex().storeMethodsAsNewlyCovered(schedulingCommit,
				newlyCoveredMethodsByPartition, NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED);
		parameters.getNewlyCoveredMethodsIndex().storeMethodsAsNewlyCovered(schedulingCommit,
				newlyCoveredMethodsAfterChangeByPartition, NewlyCoveredMethodsIndex.ENewlyCoveredType.EXECUTED_AFTER_CHANGE);
	}

	/** Checks if the specific method has no known previous test or was changed after its last test. */
	private static boolean isNewlyCoveredAfterChange(String partition, UniformPath uniformPath,
												 OffsetBasedRegion region, MethodInfo methodInfo,
												 Map<Pair<String, MethodLocation>, CommitDescriptor> lastCoverageTimestamps) {

		Optional<CommitDescriptor> lastTestCommit = getLastTestCommit(partition, uniformPath, lastCoverageTimestamps, region);
		// The comparison is strict. A method changed at the exact timestamp of its last test does
		// not count as changed after that test.
		return lastTestCommit.isEmpty() || methodInfo.getLastChangedTimestamp() > lastTestCommit.get().getTimestamp();
	}
}
