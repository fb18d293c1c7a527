/*
 * Maps each changed coverage unit's line coverage to the methods whose line regions it touches,
 * and stores the resulting coverage-unit-to-method mappings. execute turns the delta keys into
 * partition and path pairs and then handles them in parallel batches. Each batch loads the
 * coverage, prefetches method regions and IDs for the covered files, converts the coverage into
 * method sets, records change operations and overwrites the stored mapping. All batches share two
 * things: methodInfoMap, which is filled under its own lock, and one MethodIdLookup, whose methods
 * are synchronized. New method IDs and the collected change operations are written only after
 * every batch has finished.
 */
package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.report.result.processor.CoverageUnitTempIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoContainer;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Analysis step that maps the coverage of changed coverage units to the methods
 * they executed.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CoverageUnitIntegrator extends ChangeProcessorAnalysisStep {

	/**
	 * Source of the per-file method regions, read in prefetchMethodIds for paths not yet in
	 * methodInfoMap.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/**
	 * The index to persist the method ID to test mapping information.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex newCoverageUnitToMethodsMapIndex;

	/**
	 * Wrapped by MethodIdLookup, which preloads stored IDs from it and writes any new ones back
	 * once at the end of execute.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	/**
	 * The input delta from the {@link CoverageUnitTempIndex}.
	 */
	@DeltaSource(CoverageUnitTempIndex.class)
	private KeyDelta coverageUnitDelta;

	/**
	 * The index holding the coverage information of the coverage units.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CoverageUnitTempIndex coverageUnitTempIndex;

	/**
	 * A mapping from uniform paths to the line regions of the methods in each
	 * file, paired with their method IDs.
	 */
	private final Map<String, PairList<LineBasedRegion, MethodId>> methodInfoMap = new HashMap<>();

	@Override
	public void execute() throws Exception {
		// Each delta key is decoded into a partition and a path, and each pair is one coverage
		// unit to process.
		List<PartitionAndPath> partitionAndPaths = PartitionIndexBase.getPartitionAndPaths(coverageUnitDelta.getAllKeysAsStrings());
		Set<String> partitions = CollectionUtils.mapToSet(partitionAndPaths, PartitionAndPath::getPartition);
		// The partitions are added before any batch writes mappings into them.
		newCoverageUnitToMethodsMapIndex.addPartitions(partitions);

		// One lookup and one updater are shared by all batches, and the operations collected by
		// the updater are applied only after the parallel part ends.
		MethodIdLookup methodIdLookup = new MethodIdLookup(methodIdIndex);
		MethodToTestsMappingUpdater changeOperations = new MethodToTestsMappingUpdater();

		// All batches of one run store their mappings with the same commit timestamp.
		long timestamp = this.getSchedulingCommit().getTimestamp();
		executeInParallelBatches(partitionAndPaths, coverageUnits -> {
			// convertToTestsToMethodsMapping walks this list together with coverageUnits, so the
			// values are expected in the same order as the keys.
			List<MultiFileRangeCoverageInfo> coverage = coverageUnitTempIndex.getValues(coverageUnits);
			// This must come before the conversion, because aggregation reads only methodInfoMap
			// and silently skips any path that has no entry there.
			prefetchMethodInfos(methodIdLookup, coverage);
			SetMap<PartitionAndPath, MethodId> methodInfoSetMap = convertToTestsToMethodsMapping(coverageUnits, coverage);
			// Change operations are computed for these units before their mapping is overwritten
			// on the next line.
			newCoverageUnitToMethodsMapIndex.calculateChangeOperations(methodInfoSetMap, changeOperations);
			newCoverageUnitToMethodsMapIndex.overwriteTestToMethodsMapping(timestamp, methodInfoSetMap);
		});

		// New IDs from every batch are stored in one write, before the collected operations are
		// applied.
		methodIdLookup.persist();
		newCoverageUnitToMethodsMapIndex.applyOperationsToMethodsToCoverageUnitMappings(changeOperations);
	}

	/**
	 * Builds, for each coverage unit in the batch, the set of methods its coverage touches, keyed
	 * by that unit's partition and path.
	 */
	private SetMap<PartitionAndPath, MethodId> convertToTestsToMethodsMapping(
			List<PartitionAndPath> partitionAndPaths,
			List<MultiFileRangeCoverageInfo> multiFileRangeCoverageInfos) {
		SetMap<PartitionAndPath, MethodId> methodInfoSetMap = new SetMap<>();
		CollectionUtils.forEach(partitionAndPaths, multiFileRangeCoverageInfos,
				(partitionAndPath, multiFileRangeCoverageInfo) -> {
					Set<MethodId> coveredMethods = aggregateMultiFileCoverageToMethods(multiFileRangeCoverageInfo);
					methodInfoSetMap.addAll(partitionAndPath, coveredMethods);
				});
		return methodInfoSetMap;
	}

	/**
	 * Gathers the distinct covered paths of the batch and preloads their stored ID mappings. It
	 * then loads method regions for the paths not yet known. For example, 2500 new paths lead to
	 * three loads of 1000, 1000 and 500 paths.
	 */
	private void prefetchMethodInfos(MethodIdLookup methodIdLookup,
									 Collection<MultiFileRangeCoverageInfo> coverageInfos) throws StorageException {
		List<String> allCoveredUniformPaths = coverageInfos.stream()
				.flatMap(multiFileRangeCoverageInfo -> multiFileRangeCoverageInfo.getCoverage().keySet().stream())
				.distinct()
				.collect(Collectors.toList());

		methodIdLookup.preload(allCoveredUniformPaths);

		// Holding the lock for the whole check-and-load keeps two batches from loading the same
		// path at the same time.
		synchronized (methodInfoMap) {
			// Paths loaded by an earlier batch are skipped. A path with no method container never
			// gets an entry, so it is requested again in later batches.
			Set<String> pathsToLoad = CollectionUtils.differenceSet(allCoveredUniformPaths, methodInfoMap.keySet());

			// Load the files in batches.
			List<List<String>> uniformPathPartitions = Lists.partition(new ArrayList<>(pathsToLoad), 1000);
			for (List<String> uniformPathPartition : uniformPathPartitions) {
				prefetchMethodIds(methodIdLookup, UniformPathCompatibilityUtil.convertCollection(uniformPathPartition));
			}
		}
	}

	/**
	 * The containers are expected to match uniformPaths by index. For every method region, an ID
	 * is obtained or created, and the method's line region is appended with that ID under the
	 * path's string form.
	 */
	private void prefetchMethodIds(MethodIdLookup methodIdLookup, List<UniformPath> uniformPaths)
			throws StorageException {

		List<MethodInfoContainer> containers = methodInfoIndex
				.getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);

		for (int i = 0; i < uniformPaths.size(); i++) {
			MethodInfoContainer container = containers.get(i);
			if (container == null) {
				// No method information for this file.
				continue;
			}

			UniformPath uniformPath = uniformPaths.get(i);
			for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
				OffsetBasedRegion region = entry.getKey();
				MethodLocation methodLocation = new MethodLocation(uniformPath, region);
				// An ID not brought in by preload is created here and stays in memory until
				// persist.
				MethodId methodId = methodIdLookup.getOrInsertMethodLocation(methodLocation);

				// The key uses toStringAsMigrationFrontier, while aggregation looks entries up by
				// the coverage map's keys, so the two string forms must agree for a method to be
				// found.
				PairList<LineBasedRegion, MethodId> methodList = methodInfoMap.computeIfAbsent(
						uniformPath.toStringAsMigrationFrontier(),
						path -> new PairList<>());
				methodList.add(entry.getValue().getLineBasedRegion(), methodId);
			}
		}
	}

	/**
	 * Returns the union of covered methods over every file that one coverage unit touches.
	 */
	private Set<MethodId> aggregateMultiFileCoverageToMethods(
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo) {
		Set<MethodId> methodInfoSetMap = new HashSet<>();

		Map<String, CompactLines> coverage = multiFileRangeCoverageInfo.getCoverage();
		for (String uniformPath : coverage.keySet()) {
			PairList<LineBasedRegion, MethodId> methodInfos = methodInfoMap.get(uniformPath);
			if (methodInfos == null) {
				// No method information for this path, so it is ignored.
				continue;
			}
			methodInfoSetMap.addAll(aggregateRangesToCoveredMethods(methodInfos, coverage.get(uniformPath)));
		}
		return methodInfoSetMap;
	}

	/**
	 * Aggregates the {@link CompactLines} for a given source file to the set of
	 * covered method IDs.
	 *
	 * @param methodInfos    A list of regions paired with their method IDs.
	 * @param coveredRegions The regions covered by a single test.
	 */
	private static Collection<MethodId> aggregateRangesToCoveredMethods(
			PairList<LineBasedRegion, MethodId> methodInfos, CompactLines coveredRegions) {
		Set<MethodId> methodsCoveredByTests = new HashSet<>();
		for (Pair<LineBasedRegion, MethodId> pair : methodInfos) {
			LineBasedRegion lineBasedRegion = pair.getFirst();
			if (coveredRegions.containsAny(lineBasedRegion)) {
				methodsCoveredByTests.add(pair.getSecond());
			}
		}

		return methodsCoveredByTests;
	}

	/**
	 * Keeps the method ID mappings in memory, so that the parallel batches can
	 * look up and insert method IDs synchronized on this lookup and persist them
	 * at the end.
	 */
	private static class MethodIdLookup {

		/**
		 * Store that preload reads from and that persist writes to.
		 */
		private final MethodIdIndex methodIdIndex;

		/**
		 * The delegate collecting all method ID mappings.
		 */
		private final MethodIdMap methodIdMappings = new MethodIdMap(new HashMap<>());

		private MethodIdLookup(MethodIdIndex methodIdIndex) {
			this.methodIdIndex = methodIdIndex;
		}

		/**
		 * Hands every held mapping to storeUpdatedMappings, which decides per path whether to
		 * write it, remove it or leave it.
		 */
		private synchronized void persist() throws StorageException {
			methodIdIndex.storeUpdatedMappings(methodIdMappings);
		}

		/**
		 * Only paths the lookup does not hold yet are read from storage, so overlapping batches do
		 * not fetch the same file again.
		 */
		private synchronized void preload(List<String> uniformPaths) throws StorageException {
			List<UniformPath> missingUniformPaths = UniformPathCompatibilityUtil.convertCollection(uniformPaths);
			missingUniformPaths.removeAll(methodIdMappings.getUniformPaths());
			MethodIdMap allMappingsFor = methodIdIndex.getAllMappingsFor(missingUniformPaths);
			methodIdMappings.insertAll(allMappingsFor);
		}

		/**
		 * This is synchronized because parallel batches may insert new locations, and each new
		 * location must get exactly one ID.
		 */
		private synchronized MethodId getOrInsertMethodLocation(MethodLocation methodLocation) {
			return methodIdMappings.getOrInsertMethodLocation(methodLocation);
		}
	}
}
