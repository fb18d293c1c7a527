package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * The methods that need to be tested in a commit and all tests which have coverage information available as indicated
 * by the given query or by inspecting all available coverage.
 */
public record TestPrioritizationData(Set<PrioritizableTest> selectedTests, Set<MethodId> methodsToTest,
									 Map<String, TestWithClusterId> testsAvailableForExecution) {
	/**
	 * Package-private accessors, in addition to the record's public ones, which the service uses.
	 */
	Set<PrioritizableTest> getSelectedTests() {
		return selectedTests;
	}

	Set<MethodId> getMethodsToTest() {
		return methodsToTest;
	}

	/** Groups all tests by their assigned cluster ID. */
	public SetMap<String, PrioritizableTest> getTestClustersById() {
		SetMap<String, PrioritizableTest> testsByClusterId = new SetMap<>();
		// Clustering by ID needs the available-tests map. Without it, a request cannot be
		// clustered this way.
		CCSMAssert.isTrue(testsAvailableForExecution != null,
				"Can only cluster tests if available tests are provided in the request.");

		for (PrioritizableTest impactedTest : selectedTests) {
			// The lookup key is the uniform path string, so the map must be keyed by that same
			// form.
			TestWithClusterId testWithClusterId = testsAvailableForExecution.get(impactedTest.getUniformPathString());
			// Every selected test must appear among the available tests. A missing test is a
			// programming error, not a user error.
			CCSMAssert.isNotNull(testWithClusterId,
					"Unexpectedly tried to cluster a test " + impactedTest.getUniformPathString()
							+ " which is not part of the available tests.");
			testsByClusterId.add(testWithClusterId.clusterId, impactedTest);
		}
		return testsByClusterId;
	}

}
