package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.core.analysis.KeyDelta;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * An {@link ITestsToMethodsMapUpdateStrategy} for a coverage unit with one child
 * {@link CoverageUnitToMethodsMapIndex} and one parent {@link CoverageUnitToMethodsMapIndex}. This means that no
 * changes to tests can appear here. Only changes of method ids of the parent.
 * <p>
 * The pseudo code of the algorithm:
 * 
 * <pre>
 * Input:
 * 	UpdateMaps: A map from method ids to their updated method ids
 * 	ParentMethodIdToTestMapping: A map from method ids to the tests covering them
 *
 * Execution:
 * 	ChangedTests = []
 * 	AffectedMethodIds = keys(UpdateMaps)
 * 	AffectedTests = flatten(ParentMethodIdToTestMapping(AffectedMethodIds)).removeDuplicates()
 *
 * 	LocalTestToMethods = localTestToMethods(AffectedTests)
 * 	for test in AffectedTests:
 * 		for method in LocalTestToMethods[test]:
 * 			LocalTestToMethods[test].replaceUpdatedMethods(UpdateMaps[method])
 * 			ChangedTests.append(test)
 *
 *  MethodId2TestsUpdate = ParentMethodIdToTestMapping(AffectedMethodIds)
 *  for method in AffectedMethodIds
 *  	UpdatedMethodIds = UpdateMaps[method]
 *  	MethodId2TestsUpdate[method].moveTo(MethodId2TestsUpdate[UpdatedMethodIds])
 *
 *  return (ChangedTests, LocalTestToMethods, MethodId2TestsUpdate)
 * </pre>
 *
 */
class SingleParentUpdateStrategy extends TestsToMethodsMappingUpdateStrategyBase {

	/**
	 * A symmetric mapping containing all methods of the parent and the tests they ran in. This allows selecting the
	 * tests and changing method ids to new ids without having to translate the ids from here. This is the main input
	 * parameter.
	 */
	private final CoverageUnitToMethodsMapIndex parentTestsToMethodsMapIndex;

	/**
	 * A map for each parent that maps method ids to new method location.
	 */
	private final MethodIdMapper methodIdUpdateMaps;

	private final Set<PartitionAndPath> updatedCoverageUnits;

	SingleParentUpdateStrategy(KeyDelta methodInfoIndexDelta, CoverageUnitToMethodsMapIndex parentTestsToMethodsMapIndex,
							   MethodIdMapper methodIdUpdateMaps, Set<PartitionAndPath> updatedCoverageUnits) {
		super(methodInfoIndexDelta);
		this.parentTestsToMethodsMapIndex = parentTestsToMethodsMapIndex;
		this.methodIdUpdateMaps = methodIdUpdateMaps;
		this.updatedCoverageUnits = updatedCoverageUnits;
	}

	@Override
	public Set<PartitionAndPath> calculateUpdateAndStore(CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex)
			throws StorageException {

		// Parent index 0: this strategy looks only at the first parent's id changes.
		List<MethodId> affectedParentMethodIds = methodIdUpdateMaps.getUpdatedAndDeletedParentMethodIds(0);

		// get a map from every method id to the testIds that covers it
		Map<MethodId, PartitionedTestSet> testsCoveringAffectedMethods = parentTestsToMethodsMapIndex.getTestsCoveringMethods(affectedParentMethodIds);

		// Tests covering any changed method, each once; updated coverage units are left out as
		// they are rewritten elsewhere.
		List<PartitionAndPath> affectedTests = testsCoveringAffectedMethods.values().stream()
				.flatMap(PartitionedTestSet::stream)
				.filter(Predicate.not(updatedCoverageUnits::contains))
				.distinct()
				.collect(Collectors.toList());

		// Chunks of at most MAX_TEST_CHUNKS tests bound how much is loaded and stored at once.
		List<List<PartitionAndPath>> affectedTestsPartitions = Lists.partition(affectedTests, MAX_TEST_CHUNKS);

		Set<PartitionAndPath> updatedTests = new HashSet<>();
		for (List<PartitionAndPath> affectedTestsPartition : affectedTestsPartitions) {
			Map<PartitionAndPath, MethodSet> updatedTestToMethods = getUpdatedTestToMethodsMapping(methodIdUpdateMaps, affectedTestsPartition);
			// The whole method-to-tests map is built again in every chunk, so every stored update
			// repeats it.
			Map<MethodId, PartitionedTestSet> updatedMethodsToTests = getUpdatedMethodToTestsMapping(testsCoveringAffectedMethods, methodIdUpdateMaps);

			// The true flag makes this update differ from the merging updates of the multiple
			// parent strategy.
			TestsToMethodsMapIndexUpdate update = new TestsToMethodsMapIndexUpdate(updatedMethodsToTests, true, methodIdUpdateMaps.getDeletedMethodIds(0), updatedTestToMethods);
			coverageUnitToMethodsMapIndex.storeTestsToMethodsMapIndexUpdate(update);
			updatedTests.addAll(updatedTestToMethods.keySet());
		}

		// Remove updated method locations
		coverageUnitToMethodsMapIndex.removeMethodLocations(affectedParentMethodIds);
		return updatedTests;
	}

	private Map<PartitionAndPath, MethodSet> getUpdatedTestToMethodsMapping(MethodIdMapper methodLocationMapper, List<PartitionAndPath> affectedTestsPartition)
			throws StorageException {

		Map<PartitionAndPath, MethodSet> updatedTestToMethods = new HashMap<>();
		// Must come back in the same order as the tests, because the next step pairs both lists by
		// position.
		List<MethodSet> affectedMethodsCoveredByTests = parentTestsToMethodsMapIndex.getMethodSetsCoveredBy(affectedTestsPartition);

		// update all methods whose method ids have been changed
		CollectionUtils.forEachWithException(affectedTestsPartition, affectedMethodsCoveredByTests,
				(affectedTest, affectedMethods) -> updateTestToMethods(methodLocationMapper, updatedTestToMethods, affectedTest, affectedMethods));
		return updatedTestToMethods;
	}

	private static void updateTestToMethods(MethodIdMapper methodLocationMapper,
											Map<PartitionAndPath, MethodSet> updatedTestToMethods, PartitionAndPath test, MethodSet coveredMethods)
			throws StorageException {

		// Tests without a stored method set are skipped.
		if (coveredMethods == null) {
			return;
		}

		// runs on the method id updates of the first parent
		boolean hadChanges = coveredMethods.transform(method -> methodLocationMapper.translateToNewMethodId(0, method));
		// Tests whose ids all stayed the same are left out of the update.
		if (hadChanges) {
			updatedTestToMethods.put(test, coveredMethods);
		}
	}

	private static Map<MethodId, PartitionedTestSet> getUpdatedMethodToTestsMapping(
			Map<MethodId, PartitionedTestSet> testsCoveringAffectedMethods, MethodIdMapper methodLocationKeysToMove) throws StorageException {

		Map<MethodId, PartitionedTestSet> updatedMethodsToTests = new HashMap<>();
		for (Map.Entry<MethodId, PartitionedTestSet> methodToCoveringTests : testsCoveringAffectedMethods.entrySet()) {
			MethodId affectedParentMethod = methodToCoveringTests.getKey();
			Optional<MethodId> newMethodId = methodLocationKeysToMove.translateToNewMethodId(0, affectedParentMethod);
			// Methods that are deleted or keep their id are left out; several old ids that move to
			// one new id have their tests merged.
			if (newMethodId.isPresent() && !affectedParentMethod.equals(newMethodId.get())) {
				PartitionedTestSet testList = updatedMethodsToTests.computeIfAbsent(newMethodId.get(), key -> new PartitionedTestSet());
				testList.addAll(methodToCoveringTests.getValue());
			}
		}
		return updatedMethodsToTests;
	}

}
