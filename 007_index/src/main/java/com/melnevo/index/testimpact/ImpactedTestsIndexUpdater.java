package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Updates the impacted tests index for method changes and test results.
 */
public record ImpactedTestsIndexUpdater(ImpactedTestsIndex impactedTestsIndex) {

    /**
     * Updates the {@link ImpactedTestsIndex} as a result of individual methods that were added, modified, or deleted.
     *
     * @param parentTestsToMethodsMapIndex A mapping of tests to methods. Used to determine the tests impacted by
     *                                     deleted methods.
     * @param methodInfoIndexDelta         The key delta between the parent revision and the child revision of the
     *                                     {@link MethodInfoIndex}. Must not be empty.
     * @param testsToMethodsMapIndex       A mapping of tests to methods. Used to determine the tests impacted by
     *                                     methods with changed bodies.
     * @param methodIdUpdateMaps           A conversion map that can translate method IDs between revisions. Used to
     *                                     determine deleted and changed method IDs and to convert the method IDs
     *                                     already stored in the index to the child revision.
     * @param commitTimestamp              The timestamp of the new revision.
     * @throws StorageException If reading or writing from/to the stores fails.
     */
    public void updateMethodInfos(CoverageUnitToMethodsMapIndex parentTestsToMethodsMapIndex,
                                  KeyDelta methodInfoIndexDelta, CoverageUnitToMethodsMapIndex testsToMethodsMapIndex,
                                  MethodIdMapper methodIdUpdateMaps, long commitTimestamp) throws StorageException {

        // Callers must pass a non-empty delta; an empty one fails here before the index is read or
        // rewritten.
        Preconditions.checkArgument(!methodInfoIndexDelta.isEmpty());

        // Every stored impact reason is loaded, edited in memory and written back as a whole at
        // the end, so entries for tests this commit does not touch are kept.
        Map<PartitionAndPath, ImpactReason> allImpactedTests = impactedTestsIndex.getAllImpactedTests();
        // Translate the method IDs stored in the impact reasons to the child revision
        for (ImpactReason impactReason : allImpactedTests.values()) {
            // Stored method IDs belong to the parent revision and must be translated before new
            // reasons are merged in; otherwise one method could appear under its old and its new
            // ID.
            impactReason.transform((methodId) -> methodIdUpdateMaps.translateToNewMethodId(0, methodId));
        }

        // Deleted methods no longer exist in the child revision, so the tests that covered them
        // can only be found in the parent's test-to-method map.
        PartitionedTestSet affectedTestsDueToDeletion =
                getImpactedTestsFromIds(parentTestsToMethodsMapIndex, methodIdUpdateMaps.getDeletedMethodIds(0));
        ImpactReason deletion = ImpactReason.codeDeletionAt(commitTimestamp);
        // A test impacted for several reasons keeps one entry, combined through
        // ImpactReason.merge.
        mergeImpactedTests(allImpactedTests, affectedTestsDueToDeletion, deletion);

        // Changed bodies are looked up in the child's map, because these IDs are child-revision
        // IDs.
        SetMap<PartitionAndPath, MethodId> testToChangedMethods =
                getImpactedTestsForCodeChanges(testsToMethodsMapIndex, methodIdUpdateMaps);
        mergeImpactedTests(allImpactedTests, testToChangedMethods, commitTimestamp);
        // The write-back happens only after both merges, so a deletion reason and a code-change
        // reason for the same test end up in one stored entry.
        impactedTestsIndex.insertOrReplaceImpactedTests(allImpactedTests);
    }

    /**
     * Determines the mapping between tests and the changed methods they cover. These changed methods are provided
     * by the method ID mapper.
     */
    private static SetMap<PartitionAndPath, MethodId> getImpactedTestsForCodeChanges(
            CoverageUnitToMethodsMapIndex testsToMethodsMapIndex, MethodIdMapper methodIdUpdateMaps)
            throws StorageException {

        // These IDs are already child-revision IDs, so no translation is needed before the lookup.
        Set<MethodId> changedMethodIds = methodIdUpdateMaps.getMethodIdsInChildRevisionWithChangedMethodBody();
        Map<MethodId, PartitionedTestSet> testsCoveringChange =
                testsToMethodsMapIndex.getTestsCoveringMethods(changedMethodIds);

        // This inverts the method-to-tests map into test-to-methods; a test covering two changed
        // methods gets one entry holding both IDs.
        SetMap<PartitionAndPath, MethodId> testToChangedMethods = new SetMap<>();
        testsCoveringChange.forEach((methodId, tests) -> {
            for (PartitionAndPath currentTest : tests) {
                testToChangedMethods.add(currentTest, methodId);
            }
        });
        return testToChangedMethods;
    }

    /**
     * @param deletedMethods A set of deleted method IDs.
     * @return The set of tests that are impacted by the given method IDs from the coverage information.
     */
    private static PartitionedTestSet getImpactedTestsFromIds(
            CoverageUnitToMethodsMapIndex testsToMethodsMapIndex, Set<MethodId> deletedMethods) throws StorageException {

        // Every partition of the index is searched, so a deleted method counts against tests from
        // all partitions.
        Set<String> allPartitions = new HashSet<>(testsToMethodsMapIndex.getPartitions());
        return testsToMethodsMapIndex.getAllCoveringTestsForMethodsMerged(allPartitions, deletedMethods);
    }

    /**
     * Each test gets its own code-change reason listing only the changed methods it covers,
     * combined with any reason it already has.
     */
    private static void mergeImpactedTests(Map<PartitionAndPath, ImpactReason> impactedTests,
                                           SetMap<PartitionAndPath, MethodId> testsToChangedMethods, long commitTimestamp) {
        for (PartitionAndPath currentTest : testsToChangedMethods.getKeys()) {

            ImpactReason currentTestImpactReason =
                    ImpactReason.codeChangeAt(commitTimestamp, testsToChangedMethods.getCollection(currentTest));
            impactedTests.merge(currentTest, currentTestImpactReason, ImpactReason::merge);
        }
    }

    /**
     * Adds the tests in the given iterable to the set of impacted tests.
     */
    private static void mergeImpactedTests(Map<PartitionAndPath, ImpactReason> impactedTests,
                                           Iterable<PartitionAndPath> tests, ImpactReason impactReason) {
        // Every test in the iterable receives the same shared reason; an empty iterable leaves the
        // map unchanged.
        for (PartitionAndPath test : tests) {
            impactedTests.merge(test, impactReason, ImpactReason::merge);
        }
    }

    /**
     * Stores all coverage units that did not pass in the impacted tests index and removes passed and deleted ones.
     *
     * @param testExecutionIndexDelta The changes that happened to the test execution index after the current analysis.
     * @param executionUnitKeyDelta   The changes that happened to the execution unit index after the current
     *                                analysis.
     */
    public void updateTestAndExecutionUnits(TestExecutionIndex testExecutionIndex,
                                            KeyDelta testExecutionIndexDelta, ExecutionUnitIndex executionUnitIndex,
                                            KeyDelta executionUnitKeyDelta) throws StorageException {

        // Tests and execution units are collected into one map keyed by result, so both are
        // handled by the same steps below.
        SetMap<ETestExecutionResult, PartitionAndPath> coverageUnitsByResult = new SetMap<>();
        coverageUnitsByResult.addAll(getTestsByResult(testExecutionIndex, testExecutionIndexDelta));
        coverageUnitsByResult.addAll(getExecutionUnitsByResult(executionUnitIndex, executionUnitKeyDelta));

        // If no units were added or changed, the read and rewrite of the whole index are skipped,
        // but the deletions below still run.
        if (!coverageUnitsByResult.isEmpty()) {
            // first remove any passed coverage units because they need not be stored as tests for impact analysis
            impactedTestsIndex.removeCoverageUnits(coverageUnitsByResult.getCollectionOrEmpty(ETestExecutionResult.PASSED));

            // This read happens after the passed units are removed, so a unit that now passes does
            // not come back when the map is written.
            Map<PartitionAndPath, ImpactReason> impactedCoverageUnits = impactedTestsIndex.getAllImpactedTests();

            // Every result other than PASSED keeps or marks the unit as impacted, with that result
            // recorded as the reason.
            mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(ETestExecutionResult.INCONCLUSIVE),
                    ImpactReason.testResultOf(ETestExecutionResult.INCONCLUSIVE));
            mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(ETestExecutionResult.SKIPPED),
                    ImpactReason.testResultOf(ETestExecutionResult.SKIPPED));
            mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(ETestExecutionResult.IGNORED),
                    ImpactReason.testResultOf(ETestExecutionResult.IGNORED));
            mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(ETestExecutionResult.ERROR),
                    ImpactReason.testResultOf(ETestExecutionResult.ERROR));
            mergeImpactedTests(impactedCoverageUnits, coverageUnitsByResult.getCollectionOrEmpty(ETestExecutionResult.FAILURE),
                    ImpactReason.testResultOf(ETestExecutionResult.FAILURE));

            impactedTestsIndex.insertOrReplaceImpactedTests(impactedCoverageUnits);
        }
        // Remove all deleted tests and execution units from the impacted coverage units.
        impactedTestsIndex.removeCoverageUnits(
                TestExecutionIndex.getPartitionAndPaths(testExecutionIndexDelta.getDeletedKeysAsStrings()));
        // Deletions are applied last, so a unit deleted in this delta is gone even if it was
        // merged in above.
        impactedTestsIndex
                .removeCoverageUnits(ExecutionUnitIndex.getPartitionAndPaths(executionUnitKeyDelta.getDeletedKeysAsStrings()));
    }

    /**
     * Returns the coverage units by {@link ETestExecutionResult} for the test executions added and modified.
     */
    private static SetMap<ETestExecutionResult, PartitionAndPath> getTestsByResult(
            TestExecutionIndex testExecutionIndex, KeyDelta testExecutionIndexDelta)
            throws StorageException {

        // Only added or changed keys are read back, so units that did not change keep their stored
        // state.
        List<PartitionAndPath> addedOrChangedTestKeys =
                TestExecutionIndex.getPartitionAndPaths(testExecutionIndexDelta.getAddedOrChangedKeysAsStrings());
        List<TestExecutionWithPartition> addedOrChangedTests =
                testExecutionIndex.getTestExecutionsForPartitionAndPaths(addedOrChangedTestKeys);

        SetMap<ETestExecutionResult, PartitionAndPath> result = new SetMap<>();
        for (TestExecutionWithPartition test : addedOrChangedTests) {
            result.add(test.getTestExecution()
                            .getResult(),
                    test.getPartitionAndPath());
        }

        return result;
    }

    /**
     * Returns the coverage units by {@link ETestExecutionResult} for the execution units added and modified.
     */
    private SetMap<ETestExecutionResult, PartitionAndPath> getExecutionUnitsByResult(
            ExecutionUnitIndex executionUnitIndex, KeyDelta executionUnitKeyDelta)
            throws StorageException {

        List<PartitionAndPath> addedOrChangedExecutionUnitKeys =
                ExecutionUnitIndex.getPartitionAndPaths(executionUnitKeyDelta.getAddedOrChangedKeysAsStrings());
        List<ExecutionUnit> addedOrChangedExecutionUnits =
                executionUnitIndex.getExecutionUnits(addedOrChangedExecutionUnitKeys);

        SetMap<ETestExecutionResult, PartitionAndPath> result = new SetMap<>();
        // Keys and execution units are paired by position, so getExecutionUnits must return
        // results in the order of the keys.
        CollectionUtils.forEach(addedOrChangedExecutionUnitKeys, addedOrChangedExecutionUnits,
                (key, executionUnit) -> result.add(executionUnit.getResult(),
                        PartitionAndPath.forCoverageUnit(key.getPartition(), key.getUniformPath())));

        return result;
    }

}
