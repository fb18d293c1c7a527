/*
 * Loads recorded durations for tests, grouped by the type of their uniform path. Each group is
 * turned into partition-and-path keys. Test-execution paths are looked up as test executions, and
 * every other type is looked up as execution units. Each duration found is written back to the
 * matching test.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.melnevo.index.tests.TestExecutionWithPartition;
import com.melnevo.service.testimpact.ITestDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class LoadTestDurationStep extends TestPrioritizationPreprocessingStepBase {
	public LoadTestDurationStep(ITestDataRetriever dataRetriever) {
		super(dataRetriever);
	}

	@Override
	public void execute(Set<PrioritizableTest> testSet) throws StorageException {
		// Collectors.groupingBy throws a NullPointerException if any test reports a null path
		// type.
		Map<UniformPath.EType, List<PrioritizableTest>> testsByPartition = testSet.stream().collect(Collectors.groupingBy(PrioritizableTest::getUniformPathType));
		for (UniformPath.EType type : testsByPartition.keySet()) {
			List<PrioritizableTest> testsOfType = testsByPartition.get(type);
			List<PartitionAndPath> testPartitionAndPaths =
					CollectionUtils.map(testsOfType, LoadTestDurationStep::toPartitionAndPath);
			// Only TEST_EXECUTION uses the test-execution lookup; every other type goes to the
			// execution unit lookup.
			if (type == UniformPath.EType.TEST_EXECUTION) {
				loadTestExecutionDurations(testsOfType, testPartitionAndPaths);
			} else {
				loadExecutionUnitDurations(testsOfType, testPartitionAndPaths);
			}
		}
	}

	private void loadTestExecutionDurations(List<PrioritizableTest> testExecutions,
			List<PartitionAndPath> partitionAndPaths) throws StorageException {
		List<TestExecutionWithPartition> testExecutionValues = dataRetriever.getTestExecutions(partitionAndPaths);
		CollectionUtils.forEach(testExecutions, testExecutionValues,
				(test, testExecutionWithPartition) -> {
					// A missing result leaves the test's duration as it was; results are matched
					// to tests by their position in the list.
					if(testExecutionWithPartition != null) {
						test.setDurationInMs((long) testExecutionWithPartition.getTestExecution().getDurationMillis());
					}
				});
	}

	private void loadExecutionUnitDurations(List<PrioritizableTest> executionUnits,
			List<PartitionAndPath> partitionAndPaths) throws StorageException {
		List<ExecutionUnit> testExecutionValues = dataRetriever.getExecutionUnits(partitionAndPaths);
		CollectionUtils.forEach(executionUnits, testExecutionValues,
				(testDetails, testExecutionWithPartition) -> {
					// Both a missing unit and a unit without a duration leave the test's duration
					// untouched.
					if (testExecutionWithPartition != null && testExecutionWithPartition.getDuration() != null) {
						testDetails.setDurationInMs(testExecutionWithPartition.getDuration().toMillis());
					}
				});
	}

	/**
	 * The key pairs the test's partition with its uniform path as a string.
	 */
	private static PartitionAndPath toPartitionAndPath(PrioritizableTest test) {
		return new PartitionAndPath(test.getPartition(), test.getUniformPathString());
	}
}
