/*
 * Fills in the covered methods of each test by querying the data retriever in batches rather than
 * once per test.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import com.google.common.collect.Iterables;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MultipleParentUpdateStrategy;
import com.melnevo.service.testimpact.ITestDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class LoadAllCoveredMethodsStep extends TestPrioritizationPreprocessingStepBase {
	public LoadAllCoveredMethodsStep(ITestDataRetriever dataRetriever) {
		super(dataRetriever);
	}

	@Override
	public void execute(Set<PrioritizableTest> tests) throws StorageException {
		// Guava's partition splits the tests into consecutive lists of at most MAX_TEST_CHUNKS,
		// the last possibly smaller, so each retriever call is bounded in size.
		Iterable<List<PrioritizableTest>> partitions =
				Iterables.partition(tests, MultipleParentUpdateStrategy.MAX_TEST_CHUNKS);
		for (List<PrioritizableTest> testListPartition : partitions) {
			Collection<Set<MethodId>> coveredMethodInfoKeysPerTest =
					dataRetriever.getCoveredMethodsPerTest(testListPartition);
			// Tests and returned sets are paired by position, so the retriever's result must
			// follow the partition's order.
			CollectionUtils.forEach(testListPartition, coveredMethodInfoKeysPerTest, PrioritizableTest::setCoveredMethods);
		}
	}
}
