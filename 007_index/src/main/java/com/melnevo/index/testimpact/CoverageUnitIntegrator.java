/*
 * Maps each changed coverage unit to the methods whose lines it covered and records those
 * mappings. execute reads the keys of the coverage units in the delta and hands them to
 * executeInParallelBatches. For each batch it loads the coverage and fills the shared
 * methodInfoMap cache with line regions and method IDs for the covered files. It then turns each
 * unit's covered lines into a set of method IDs, computes change operations and overwrites the
 * stored unit-to-methods mapping. Method IDs and change operations gather in shared objects across
 * batches and are written only once, after every batch has run.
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
import com.melnevo.index.resource.BasicTokenElementIndex;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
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
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * This analysis step is responsible for updating the {@link CoverageUnitToMethodsMapIndex}: It takes test-wise coverage
 * and maps each coverage unit to the methods that were covered by running that coverage unit.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CoverageUnitIntegrator extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex newCoverageUnitToMethodsMapIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** All added/changed tests coverage units of this upload. */
	@DeltaSource(CoverageUnitTempIndex.class)
	private KeyDelta coverageUnitDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CoverageUnitTempIndex coverageUnitTempIndex;

	/**
	 * Maps the uniform path of source code to the line regions of its methods and their method IDs.
	 */
	private final Map<String, PairList<LineBasedRegion, MethodId>> methodInfoMap = new HashMap<>();

	@Override
	public void execute() throws Exception {
		// Adds every partition held by the temporary coverage index to the mapping index before
		// any batch writes mappings.
		newCoverageUnitToMethodsMapIndex
				.addPartitions(new HashSet<>(coverageUnitTempIndex.getPartitions()));

		// Delta keys are plain strings; each becomes one partition and path pair, identifying one
		// changed coverage unit.
		List<PartitionAndPath> partitionAndPaths = PartitionIndexBase
				.getPartitionAndPaths(coverageUnitDelta.getAllKeysAsStrings());

		// Both objects are shared by all batches; new method IDs stay in memory until persist is
		// called after the batch loop.
		MethodIdLookup methodIdLookup = new MethodIdLookup(methodIdIndex);
		MethodToTestsMappingUpdater changeOperations = new MethodToTestsMappingUpdater();
		// Every batch overwrites its mappings with this same commit timestamp.
		long timestamp = getSchedulingCommit().getTimestamp();
		executeInParallelBatches(partitionAndPaths, coverageUnits -> {
			// The returned coverage list is later paired with coverageUnits by position, so both
			// lists must have the same order and length.
			List<MultiFileRangeCoverageInfo> coverage = coverageUnitTempIndex
					.getCoverage(coverageUnits);

			// Must run before the conversion, because a covered file that is missing from
			// methodInfoMap adds no methods to any unit.
			prefetchMethodInfos(methodIdLookup, coverage);

			SetMap<PartitionAndPath, MethodId> methodInfoSetMap = convertToTestsToMethodsMapping(coverageUnits,
					coverage);

			// Change operations are computed while the previous mapping is still stored, because
			// the overwrite on the next line replaces it.
			newCoverageUnitToMethodsMapIndex.calculateChangeOperations(methodInfoSetMap, changeOperations);
			newCoverageUnitToMethodsMapIndex.overwriteTestToMethodsMapping(timestamp, methodInfoSetMap);
		});

		// Runs after all batches, so IDs inserted by any batch are stored in one call.
		methodIdLookup.persist();

		// Operations collected from every batch are applied together once the batch loop has
		// finished.
		newCoverageUnitToMethodsMapIndex.applyOperationsToMethodsToCoverageUnitMappings(changeOperations);
	}

	/** Converts tests to methods to a SetMap */
	private SetMap<PartitionAndPath, MethodId> convertToTestsToMethodsMapping(
			List<PartitionAndPath> partitionAndPaths,
			List<MultiFileRangeCoverageInfo> multiFileRangeCoverageInfos) {
		SetMap<PartitionAndPath, MethodId> methodInfoSetMap = new SetMap<>();
		// Pairs each unit with the coverage at the same index in the second list.
		CollectionUtils.forEach(partitionAndPaths, multiFileRangeCoverageInfos,
				(partitionAndPath, multiFileRangeCoverageInfo) -> {
					Set<MethodId> coveredMethods = aggregateMultiFileCoverageToMethods(multiFileRangeCoverageInfo);
					methodInfoSetMap.addAll(partitionAndPath, coveredMethods);
				});
		return methodInfoSetMap;
	}

	/** Prefetches the method infos for the provided paths. */
	private void prefetchMethodInfos(MethodIdLookup methodIdLookup,
									 Collection<MultiFileRangeCoverageInfo> coverageInfos) throws StorageException {
		// Collects the distinct file paths covered by any unit in this batch.
		List<String> allCoveredUniformPaths = coverageInfos.stream()
				.flatMap(multiFileRangeCoverageInfo -> multiFileRangeCoverageInfo.getCoverage().keySet().stream())
				.distinct()
				.collect(Collectors.toList());
		methodIdLookup.preload(allCoveredUniformPaths);
		// The difference check and the filling of methodInfoMap happen under one lock, so
		// concurrent batches do not load the same file twice. Files skipped below never enter the
		// map, so later batches look them up again.
		synchronized (methodInfoMap) {
			// After preloading all collected mappings for production code, we remove those files for which we already
			// have the method information available

			Set<String> pathsToLoad = CollectionUtils.differenceSet(allCoveredUniformPaths, methodInfoMap.keySet());

			// For every batch of files that we need to load, prefetch all method related information
			List<List<String>> uniformPathPartitions = Lists.partition(new ArrayList<>(pathsToLoad), 1000);
			// Index reads are done in chunks of at most 1000 paths.
			for (List<String> uniformPathPartition : uniformPathPartitions) {
				prefetchMethodIds(methodIdLookup, uniformPathPartition);
			}
		}
	}

	/** Fetches all MethodIDs contained in the files represented by the given list of uniformPaths. */
	private void prefetchMethodIds(MethodIdLookup methodIdLookup, List<String> uniformPaths) throws StorageException {
		List<BasicTokenElementInfo> tokenElements = basicTokenElementIndex.getTokenElements(uniformPaths);
		List<MethodInfoContainer> containers = methodInfoIndex
				.getMethodContainersWithoutCrossAnnotationInfo(uniformPaths);
		// tokenElements, containers and uniformPaths are aligned by index, so entry i of each list
		// refers to the same file.
		for (int i = 0; i < uniformPaths.size(); i++) {
			// A file without method information adds no methods and does not enter methodInfoMap.
			if (containers.get(i) == null) {
				continue;
			}
			String uniformPath = uniformPaths.get(i);
			
			if (tokenElements.get(i) == null) {
				LOGGER.warn("Could not find TokenElementInfo for path: '" + uniformPath + "'. Skipping.");
				continue;
			}

			// Coverage is line-based, so the method offset regions are converted into line regions
			// using the file's text.
			LineOffsetConverter converter = new LineOffsetConverter(tokenElements.get(i).getText());
			for (OffsetBasedRegion region : containers.get(i).keySet()) {
				LineBasedRegion lineBasedRegion = LineOffsetUtils.convertToLineRegion(region,
						converter);
				MethodLocation methodLocation = new MethodLocation(uniformPath, region);
				// A location not seen before gets a new ID, which is held only in memory until
				// persist.
				MethodId methodId = methodIdLookup.getOrInsertMethodLocation(methodLocation);
				PairList<LineBasedRegion, MethodId> methodList = methodInfoMap.computeIfAbsent(uniformPath,
						path -> new PairList<>());
				methodList.add(lineBasedRegion, methodId);
			}
		}
	}

	/** Aggregates the coverage of a single coverage unit to the covered methods. */
	private Set<MethodId> aggregateMultiFileCoverageToMethods(
			MultiFileRangeCoverageInfo multiFileRangeCoverageInfo) {
		Set<MethodId> coveredMethods = new HashSet<>();
		Map<String, CompactLines> coverage = multiFileRangeCoverageInfo.getCoverage();
		for (String uniformPath : coverage.keySet()) {
			// Covered files without an entry in methodInfoMap are ignored.
			PairList<LineBasedRegion, MethodId> methodInfos = methodInfoMap.get(uniformPath);
			if (methodInfos != null) {
				coveredMethods.addAll(aggregateRangesToCoveredMethods(methodInfos, coverage.get(uniformPath)));
			}
		}
		return coveredMethods;
	}

	/**
	 * Returns a file's methods that are covered by at least one of the provided ranges.
	 */
	private static Collection<MethodId> aggregateRangesToCoveredMethods(
			PairList<LineBasedRegion, MethodId> methodInfos,
			CompactLines coveredRanges) {
		Set<MethodId> methodsCoveredByTests = new HashSet<>();
		for (Pair<LineBasedRegion, MethodId> pair : methodInfos) {
			LineBasedRegion lineBasedRegion = pair.getFirst();
			if (coveredRanges.containsAny(lineBasedRegion)) {
				methodsCoveredByTests.add(pair.getSecond());
			}
		}
		return methodsCoveredByTests;
	}

	/**
	 * A caching wrapper around the {@link MethodIdIndex} that collects the MethodID mappings in memory and pushes them
	 * out later on.
	 */
	private static class MethodIdLookup {

		private final MethodIdIndex methodIdIndex;

		/**
		 * Holds both the mappings loaded from the index and the new ones inserted during this run;
		 * it is only touched through the synchronized methods below.
		 */
		private final MethodIdMap methodIdMappings = new MethodIdMap(new HashMap<>());

		private MethodIdLookup(MethodIdIndex methodIdIndex) {
			this.methodIdIndex = methodIdIndex;
		}

		/**
		 * Passes the whole in-memory map, with loaded and newly inserted mappings alike, to
		 * storeUpdatedMappings.
		 */
		private synchronized void persist() throws StorageException {
			methodIdIndex.storeUpdatedMappings(methodIdMappings);
		}

		/**
		 * Skips paths already in the map, so preloading [A, B] and then [B, C] queries the index
		 * only for C the second time.
		 */
		private synchronized void preload(List<String> uniformPaths) throws StorageException {
			List<String> missingUniformPaths = new ArrayList<>(uniformPaths);
			missingUniformPaths.removeAll(methodIdMappings.getUniformPaths());

			MethodIdMap allMappingsFor = methodIdIndex.getAllMappingsFor(missingUniformPaths);
			methodIdMappings.insertAll(allMappingsFor);
		}

		/**
		 * Synchronized because batches may request or insert IDs at the same time.
		 */
		private synchronized MethodId getOrInsertMethodLocation(MethodLocation methodLocation) {
			return this.methodIdMappings.getOrInsertMethodLocation(methodLocation);
		}

	}
}
