package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;

/**
 * The test data that the prioritization preprocessing steps load: covered methods, test executions and execution
 * units. {@link TiaDataRetriever} serves it for impact analysis and minimization requests, {@link TestDataRetriever}
 * for a plain commit.
 */
public interface ITestDataRetriever {

	/**
	 * Returns the covered method ids of each test in the given test set, one set per test in the same order.
	 */
	Collection<Set<MethodId>> getCoveredMethodsPerTest(List<PrioritizableTest> testSet) throws StorageException;

	/**
	 * Returns the test executions of the given partitions and coverage units, one per element of the input list.
	 */
	List<TestExecutionWithPartition> getTestExecutions(List<PartitionAndPath> executableUnitsOrTests)
			throws StorageException;

	/**
	 * Returns the execution units of the given partitions and paths, one per element of the input list.
	 */
	List<ExecutionUnit> getExecutionUnits(List<PartitionAndPath> executableUnitsOrTests) throws StorageException;
}
