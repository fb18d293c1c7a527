package com.melnevo.service.testimpact;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.index.resource.VirtualCodePathUtils;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Retrieves test data, such as covered methods per test or corresponding execution units.
 */
public class TestDataRetriever implements ITestDataRetriever {

	private final ExecutionUnitIndex executionUnitIndex;
	private final TestExecutionIndex testExecutionIndex;
	private final CoverageUnitToMethodsMapIndex testsToMethodsMapIndex;

	private final ProjectStorageSystem projectStorageSystem;
	private final HistoryAccessOption historyAccessOption;
	/**
	 * A null value means no path restriction is applied by this class; what includedInResolvedTree
	 * does with null is up to that helper.
	 */
	private final @Nullable UniformPath coveringPath;

	public TestDataRetriever(CommitResolvingStorageSystem projectStorageSystem, CommitDescriptor commit) throws StorageException {
		this(projectStorageSystem, commit, null);
	}

	/**
	 * @param coveringPath Path under which all covered methods are covered. When computing the covered methods
	 *                     per test, all methods that are not covered by this path and its sub-structure are removed.
	 * @throws StorageException in case the indexes could not be opened.
	 */
	public TestDataRetriever(CommitResolvingStorageSystem projectStorageSystem, CommitDescriptor commit,
							 @Nullable UniformPath coveringPath) throws StorageException {
		// All three indexes are opened with the same commit-bound access option, so every query
		// reads the same commit.
		this.historyAccessOption = HistoryAccessOption.readCommit(commit);
		this.projectStorageSystem = projectStorageSystem;
		this.coveringPath = coveringPath;
		this.executionUnitIndex = projectStorageSystem.openProjectIndex(
				ExecutionUnitIndex.class, historyAccessOption);
		this.testExecutionIndex = projectStorageSystem.openProjectIndex(
				TestExecutionIndex.class, historyAccessOption);
		this.testsToMethodsMapIndex = projectStorageSystem.openProjectIndex(
				CoverageUnitToMethodsMapIndex.class, historyAccessOption);
	}

	/**
	 * Retrieves all covered method ids per test in the given test set.
	 *
	 * @param testSet The test set for which methods should be collected.
	 * @return A list of method sets, one per test in the test set, in the same order.
	 * @throws StorageException If retrieving the respective data is not possible.
	 */
	public Collection<Set<MethodId>> getCoveredMethodsPerTest(
			List<PrioritizableTest> testSet) throws StorageException {
		// The index result is assumed to follow this input order, which is what makes the returned
		// sets line up one-to-one with testSet.
		List<PartitionAndPath> relevantPartitionAndTests = CollectionUtils.map(testSet,
				TestDataRetriever::createPartitionAndTest);

		// The predicate is built once per call and reused for every covered method of every test.
		Predicate<UniformPath> pathContainmentChecker = VirtualCodePathUtils.includedInResolvedTree(
				coveringPath, projectStorageSystem, historyAccessOption);

		// The filter runs per test set, so a test keeps its slot in the list even when it ends up
		// with an empty set. This keeps the positions aligned with testSet.
		return testsToMethodsMapIndex.getMethodsCoveredBy(relevantPartitionAndTests).stream().
				map(set -> set.stream().filter(method -> pathContainmentChecker.test(UniformPath.parse(method.getUniformPath())))
						.collect(Collectors.toSet())).toList();
	}

	private static PartitionAndPath createPartitionAndTest(PrioritizableTest test) {
		// A test is looked up as a coverage unit, using its partition and its uniform path string.
		return PartitionAndPath.forCoverageUnit(test.getPartition(), test.getUniformPathString());
	}

	/**
	 * @param executableUnitsOrTests Pairs of partitions and coverage units. If units corresponding to tests are given,
	 *                               executions are returned.
	 * @return The list of test executions corresponding to the provided coverage units. Each element corresponds (i.e.
	 * has the same index) to one element of the input list.
	 */
	public List<TestExecutionWithPartition> getTestExecutions(
			List<PartitionAndPath> executableUnitsOrTests) throws StorageException {
		// The result is index-aligned with the input list, as the javadoc promises. The order is
		// kept by the index call itself.
		return this.testExecutionIndex.getTestExecutionsForPartitionAndPaths(executableUnitsOrTests);
	}

	/**
	 * @param executableUnitsOrTests Pairs of partitions and coverage units.
	 * @return List of execution units, one per partition and path, in the same order
	 */
	public List<ExecutionUnit> getExecutionUnits(List<PartitionAndPath> executableUnitsOrTests)
			throws StorageException {
		return this.executionUnitIndex.getExecutionUnits(executableUnitsOrTests);
	}
}
