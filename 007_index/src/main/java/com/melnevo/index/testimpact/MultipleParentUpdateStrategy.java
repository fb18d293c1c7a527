/*
 * Moves method ids for a coverage unit with several parents and merges the coverage of delta tests
 * from all parents. The inherited pass runs against the first parent, then the delta tests are
 * handled in chunks. For each chunk, every parent's entries are translated with that parent's
 * position and merged per test. Methods gained from later parents collect in mappingUpdater, which
 * all chunks share.
 */
package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.KeyDelta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link ITestsToMethodsMapUpdateStrategy} for a coverage unit with one child
 * {@link CoverageUnitToMethodsMapIndex} and multiple parent {@link CoverageUnitToMethodsMapIndex}s.
 */
public class MultipleParentUpdateStrategy extends SingleParentUpdateStrategy {

	/**
	 * An ordered list where the index of a {@link CoverageUnitToMethodsMapIndex} is also the parent index used for
	 * translating its method ids with the {@link MethodIdMapper}.
	 */
	private final List<CoverageUnitToMethodsMapIndex> parentTestsToMethodsMapIndices;
	private final MethodIdMapper methodIdUpdateMaps;
	private final List<PartitionAndPath> testDelta;

	private final Map<MethodId, PartitionedTestSet> mappingUpdater = new HashMap<>();

	MultipleParentUpdateStrategy(KeyDelta methodInfoIndexDelta,
								 List<CoverageUnitToMethodsMapIndex> parentTestsToMethodsMapIndices,
								 MethodIdMapper methodIdUpdateMaps, Set<PartitionAndPath> updatedCoverageUnits,
								 Set<PartitionAndPath> testDelta) {
		// The inherited update reads only the first parent, so the list must not be empty;
		// getFirst throws on an empty list.
		super(methodInfoIndexDelta, parentTestsToMethodsMapIndices.getFirst(), methodIdUpdateMaps, updatedCoverageUnits);
		this.parentTestsToMethodsMapIndices = parentTestsToMethodsMapIndices;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
		// Tests in updatedCoverageUnits are left out here, and the rest is copied into a list so
		// Lists.partition can chunk it.
		this.testDelta = new ArrayList<>(CollectionUtils.differenceSet(testDelta, updatedCoverageUnits));
	}

	@Override
	public Set<PartitionAndPath> calculateUpdateAndStore(CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex) throws StorageException {
		Set<PartitionAndPath> updatedTests = super.calculateUpdateAndStore(coverageUnitToMethodsMapIndex);
		List<List<PartitionAndPath>> testDeltaChunks = Lists.partition(testDelta, MAX_TEST_CHUNKS);
		for (List<PartitionAndPath> testDeltaChunk : testDeltaChunks) {
			Map<PartitionAndPath, MethodSet> updatedTestsToMethodsMapping = mergeTestToMethodsMappingForChunk(testDeltaChunk);
			// Every chunk's update gets the same mappingUpdater map, which still holds entries
			// from earlier chunks; deleted ids come from parent 0 only.
			TestsToMethodsMapIndexUpdate update = new TestsToMethodsMapIndexUpdate(mappingUpdater,
					false, methodIdUpdateMaps.getDeletedMethodIds(0), updatedTestsToMethodsMapping);
			coverageUnitToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(update);
			updatedTests.addAll(update.testToMethodLocations.keySet());
		}
		return updatedTests;
	}

	private Map<PartitionAndPath, MethodSet> mergeTestToMethodsMappingForChunk(List<PartitionAndPath> testDeltaChunk) throws StorageException {
		Map<PartitionAndPath, MethodSet> updatedTestsToMethodsMapping = new HashMap<>();
		// The loop index is both the parent's key in MethodIdMapper and the switch between copying
		// and merging, so list order matters.
		for (int parentIndex = 0; parentIndex < parentTestsToMethodsMapIndices.size(); parentIndex++) {
			Map<PartitionAndPath, MethodSet> methodsCoveredByTests = parentTestsToMethodsMapIndices.get(parentIndex)
					.getTestEntries(testDeltaChunk);
			// Ids are translated in place before merging, so sets from different parents use the
			// same new ids.
			applyMethodLocationKeyChanges(parentIndex, methodsCoveredByTests.values());
			if (parentIndex == 0) {
				// The first parent's sets are copied as they are and never enter mappingUpdater.
				updatedTestsToMethodsMapping.putAll(methodsCoveredByTests);
			} else {
				methodsCoveredByTests.forEach((test, methods) -> updateMethodSet(updatedTestsToMethodsMapping, test, methods));
			}
		}
		return updatedTestsToMethodsMapping;
	}

	private void applyMethodLocationKeyChanges(int parentIndex, Collection<MethodSet> coveredMethodSets) throws StorageException {
		for (MethodSet parentMethodSet : coveredMethodSets) {
			parentMethodSet.transform(
					methodId -> methodIdUpdateMaps.translateToNewMethodId(parentIndex, methodId));
		}
	}

	private void updateMethodSet(Map<PartitionAndPath, MethodSet> updatedTestsToMethodsMapping, PartitionAndPath test,
								 MethodSet methodSet) {
		// A test with no entry from earlier parents takes this parent's set whole.
		if (!updatedTestsToMethodsMapping.containsKey(test)) {
			updatedTestsToMethodsMapping.put(test, methodSet);
			for (MethodId method : methodSet) {
				PartitionedTestSet partitionAndTests = mappingUpdater.computeIfAbsent(method, key -> new PartitionedTestSet());
				partitionAndTests.add(test);
			}
			return;
		}
		MethodSet updatedMethodSet = updatedTestsToMethodsMapping.get(test);
		// Example: merged {a, b} and this parent's {b, c} give {c}, so c gains the test and the
		// entry becomes {a, b, c}.
		MethodSet newlyExecutedMethods = MethodSet.getRelativeComplement(methodSet, updatedMethodSet);
		for (MethodId method : newlyExecutedMethods) {
			PartitionedTestSet partitionAndTests = mappingUpdater.computeIfAbsent(method, key -> new PartitionedTestSet());
			partitionAndTests.add(test);
		}
		// A parent that adds nothing leaves the earlier set object stored unchanged.
		if (!newlyExecutedMethods.isEmpty()) {
			updatedTestsToMethodsMapping.put(test, MethodSet.merge(updatedMethodSet, methodSet));
		}
	}
}
