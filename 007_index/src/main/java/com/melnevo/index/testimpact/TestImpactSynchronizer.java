package com.melnevo.index.testimpact;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tests.TestExecutionIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Updates the information about the various mappings between tests and methods. */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class TestImpactSynchronizer extends ChangeProcessorAnalysisStep {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Method infos of the current commit. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	/** List of parent methods infos. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodInfoIndex> parentMethodInfoIndices;

	/** Changes of the method infos on the current commit. */
	@DeltaSource(MethodInfoIndex.class)
	private KeyDelta methodInfoIndexDelta;

	/** Updated for the current commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitToMethodsMapIndex coverageUnitToMethodsMapIndex;

	/** List of parent test to methods map index. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<CoverageUnitToMethodsMapIndex> parentCoverageUnitToMethodsMapIndices;

	/** Test executions on the current commit. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestExecutionIndex testExecutionIndex;

	/** Changes of the test executions on the current commit. */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta testExecutionIndexDelta;

	/** Execution units on the current commit. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExecutionUnitIndex executionUnitIndex;

	/** Changes of the execution units on the current commit. */
	@DeltaSource(ExecutionUnitIndex.class)
	private KeyDelta executionUnitIndexDelta;

	/** The index containing the impacted tests. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ImpactedTestsIndex impactedTestsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** Stores the changed and deleted tests per commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CoverageUnitChangeIndex coverageUnitChangeIndex;

	/** Methods id map information for the current commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIdIndex methodIdIndex;

	/** List of parent methods ids map information. */
	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<MethodIdIndex> parentMethodIdIndices;

	@Override
	public void execute() throws StorageException {
		Set<String> mergedPartitionsOfAllParents = getMergedPartitions();
		// With no partitions in the parents or the current commit there is no coverage data, so
		// even execution updates are skipped.
		if (mergedPartitionsOfAllParents.isEmpty() && coverageUnitToMethodsMapIndex.getPartitions().isEmpty()) {
			// Neither the parents nor the current commit have any partitions, so there is nothing to update
			return;
		}
		ImpactedTestsIndexUpdater impactedTestsIndexUpdater = new ImpactedTestsIndexUpdater(impactedTestsIndex);

		impactedTestsIndexUpdater.updateTestAndExecutionUnits(testExecutionIndex, testExecutionIndexDelta,
				executionUnitIndex, executionUnitIndexDelta);

		// Execution and execution-unit updates above always run; the method mapping only needs
		// work when method infos changed and the parents have partitions to carry forward.
		if (methodInfoIndexDelta.isEmpty() || mergedPartitionsOfAllParents.isEmpty()) {
			return;
		}
		startProfiling("TestsToMethodsMapping update");

		MethodIdMapper methodIdMapper = new MethodIdMapper(methodIdIndex, parentMethodIdIndices, methodInfoIndex);

		MethodIdMappingUpdater.initMethodIdMapper(methodIdMapper, getSchedulingCommit(), methodInfoIndexDelta,
				methodInfoIndex, parentMethodInfoIndices);

		try {
			updateTestsToMethodsMapIndex(methodIdMapper, mergedPartitionsOfAllParents);
		} catch (CommitResolutionException e) {
			LOGGER.error("Failed to update {}. Impacted tests will not be updated.",
					coverageUnitToMethodsMapIndex.getClass().getSimpleName(), e);
			return;
		} finally {
			endProfiling("TestsToMethodsMapping update");
		}
		startProfiling("ImpactedTestsIndex update");

		// Only the first parent's map is passed here, also for merge commits.
		impactedTestsIndexUpdater.updateMethodInfos(parentCoverageUnitToMethodsMapIndices.getFirst(),
				methodInfoIndexDelta, coverageUnitToMethodsMapIndex, methodIdMapper,
				getSchedulingCommit().getTimestamp());
		endProfiling("ImpactedTestsIndex update");
	}

	/**
	 * Analyzes the code changes in the delta of a commit and enhances the tests to methods map index accordingly.
	 */
	private void updateTestsToMethodsMapIndex(MethodIdMapper methodIdMapper, Set<String> mergedPartitionsOfAllParents)
			throws StorageException, CommitResolutionException {
		// Updated tests are returned so they can be recorded for this commit's change entry.
		TestsToMethodsMappingUpdateStrategyBase updateStrategy = getTestsToMethodsMappingUpdateStrategy(methodIdMapper);
		Set<PartitionAndPath> updatedTests = updateStrategy.calculateUpdateAndStore(coverageUnitToMethodsMapIndex);
		// Parent partitions are added after the strategy has stored its result, so the current
		// index lists every partition seen in any parent.
		coverageUnitToMethodsMapIndex.addPartitions(mergedPartitionsOfAllParents);

		// The id mapper is persisted only after the map update succeeded, and before the change
		// index is written.
		methodIdMapper.persist();
		storeUpdatedTestsInChangeIndex(updatedTests);
	}

	/** Records the updated tests of the current commit in the {@link #coverageUnitChangeIndex}. */
	private void storeUpdatedTestsInChangeIndex(Collection<PartitionAndPath> updatedTests) throws StorageException {
		// Appends to any entry already stored for this commit instead of overwriting its changed
		// tests.
		CoverageUnitChangeEntry testChangeEntry = coverageUnitChangeIndex.getExistingOrEmptyEntry(
				getSchedulingCommit());
		testChangeEntry.addChangedTests(updatedTests);
		coverageUnitChangeIndex.setEntry(testChangeEntry);
	}

	private String getSectionNameForUpdateStrategy() {
		// Profiling section names depend on parent count, so single- and multi-parent runs are
		// measured separately.
		if (parentMethodInfoIndices.size() == 1) {
			return "Single parent";
		} else {
			return "Multi parent";
		}
	}

	private void startProfiling(String section) {
		getProfilingMonitor().startProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	private void endProfiling(String section) {
		getProfilingMonitor().stopProfiling(getSectionNameForUpdateStrategy() + " " + section);
	}

	/** Returns the union of the partitions of all parent {@link CoverageUnitToMethodsMapIndex}es. */
	private Set<String> getMergedPartitions() throws StorageException {
		Set<String> partitions = new HashSet<>();
		for (CoverageUnitToMethodsMapIndex testsToMethodsMapIndex : parentCoverageUnitToMethodsMapIndices) {
			partitions.addAll(testsToMethodsMapIndex.getPartitions());
		}
		return partitions;
	}

	/** Picks the update strategy implementation based on the current commit and the deltas. */
	private TestsToMethodsMappingUpdateStrategyBase getTestsToMethodsMappingUpdateStrategy(
			MethodIdMapper methodIdUpdateMaps) throws StorageException, CommitResolutionException {
		CoverageUnitChangeEntry coverageUnitChangeEntry = coverageUnitChangeIndex
				.getExistingOrEmptyEntry(getSchedulingCommit());
		Set<PartitionAndPath> updatedCoverageUnits = CollectionUtils.unionSet(
				coverageUnitChangeEntry.getChangedTests(), new Collection[] { coverageUnitChangeEntry.getDeletedTests() });

		// The feature toggle forces the single-parent strategy for merges as well, then using only
		// the first parent's map.
		if (parentMethodInfoIndices.size() == 1 || EFeatureToggle.DISABLE_COVERAGE_MERGING.isEnabled()) {
			return new SingleParentUpdateStrategy(methodInfoIndexDelta, parentCoverageUnitToMethodsMapIndices.getFirst(),
					methodIdUpdateMaps, updatedCoverageUnits);
		}
		// The merge path needs the commit's parents to compute the test delta, hence the cast
		// below.
		CCSMAssert.isTrue(getSchedulingCommit() instanceof ParentedCommitDescriptor,
				"Commit is expected to be of type ParentedCommitDescriptor when Synchronizer is triggered for multiple parents.");

		startProfiling("MergeBase calculation");

		Set<PartitionAndPath> testDelta = TestDeltaCalculator
				.getTestDelta((ParentedCommitDescriptor) getSchedulingCommit(), commitDescriptorIndex,
						coverageUnitChangeIndex);
		// The delta may name coverage units deleted since the merge base; dropping them keeps the
		// merge strategy from reading entries that no longer exist.
		removeDeletedCoverageUnits(testDelta);

		endProfiling("MergeBase calculation");

		return new MultipleParentUpdateStrategy(methodInfoIndexDelta, parentCoverageUnitToMethodsMapIndices,
				methodIdUpdateMaps, updatedCoverageUnits, testDelta);

	}

	/**
	 * Removes uniform paths from the test delta that have no corresponding test execution/{@link ExecutionUnit} (= no
	 * data in the index for the given partition/path).
	 */
	private void removeDeletedCoverageUnits(Set<PartitionAndPath> testDelta) throws StorageException {
		// Test-execution paths and execution-unit paths live in separate indexes, so each kind is
		// looked up separately.
		List<PartitionAndPath> testExecutionDelta = CollectionUtils.filter(testDelta, t -> t.toUniformPath()
				.isTestExecutionPath());
		// Removes from testDelta while iterating a separate filtered list, avoiding concurrent
		// modification of the set.
		CollectionUtils.forEach(testExecutionDelta,
				testExecutionIndex.getTestExecutionsForPartitionAndPaths(testExecutionDelta),
				(testExecutionPathAndPartition, testExecution) -> {
					if (testExecution == null) {
						testDelta.remove(testExecutionPathAndPartition);
					}
				});

		List<PartitionAndPath> executionUnitDelta = testDelta.stream()
				.filter(t -> t.toUniformPath().isExecutionUnit()).toList();

		CollectionUtils.forEach(executionUnitDelta, executionUnitIndex.getExecutionUnits(executionUnitDelta),
				(executionUnitPathAndPartition, executionUnit) -> {
					if (executionUnit == null) {
						testDelta.remove(executionUnitPathAndPartition);
					}
				});

	}

}
