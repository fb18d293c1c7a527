/*
 * Merges the per-test data of a merge commit's parent revisions into this revision. It first
 * unions the affected tests recorded in the delta index for every commit being merged in. It then
 * records that set in the delta index for this commit. Next, in batches, it loads each affected
 * test's execution and execution unit from every parent index, merges the values per partition and
 * path, and stores them. Finally it marks every merged path as merged from other branches for this
 * commit.
 */
package com.melnevo.index.testimpact;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.base.MergeCommitAnalysisStepBase;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.tests.TestExecutionDeltaIndex;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionWithPartition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Incrementally merges test executions and execution units from multiple parents per partition and path into
 * single values per partition and path.
 * <ul>
 * <li>all unmerged commits, i.e. commits from other branches that need to be merged at this merge commit, are
 * determined.</li>
 * <li>the set of tests potentially affected by those commits is calculated via the {@link TestExecutionDeltaIndex}</li>
 * <li>these tests are loaded for all parents and merged into their new merged values to be saved in this index</li>
 * </ul>
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestExecutionMerger extends MergeCommitAnalysisStepBase {

	/**
	 * The number of affected tests handed to one batch callback of executeInParallelBatches.
	 */
	private static final int EXECUTIONS_MERGE_BATCH_SIZE = 100;

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<TestExecutionIndex> parentTestExecutionIndices;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExecutionUnitIndex executionUnitIndex;

	@IndexAccess(EIndexAccessMode.ALL_PARENT_REVISIONS_READ_ONLY)
	private List<ExecutionUnitIndex> parentExecutionUnitIndices;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionDeltaIndex testExecutionDeltaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@Override
	public void processMergeCommit() throws StorageException, ExecutionException {
		// The cast requires the scheduling commit to carry parent information, which the
		// unmerged-commit lookup needs.
		ParentedCommitDescriptor schedulingCommit =
				CCSMAssert.checkedCast(getSchedulingCommit(), ParentedCommitDescriptor.class);

		Set<PartitionAndPath> affectedTests;
		try {
			affectedTests = collectAffectedTests(schedulingCommit, testExecutionDeltaIndex, commitDescriptorIndex);
		} catch (CommitResolutionException e) {
			LOGGER.error("Failed to collect affected tests.", e);
			// If commit resolution fails, nothing is written: the delta index, the test executions
			// and the execution units stay as they were for this commit.
			return;
		}
		// The affected set is stored under this commit, so a later merge that takes this commit in
		// as unmerged can pick these tests up again.
		testExecutionDeltaIndex.insertOrMerge(schedulingCommit, affectedTests);

		// we collect the tests in these lists because we need them to do the following mappings
		List<PartitionAndPath> mergedTestExecutionPaths = Collections.synchronizedList(Lists.newArrayList());
		// Both lists are synchronized wrappers because every batch callback adds to them. They are
		// read only after all batches have finished.
		List<PartitionAndPath> mergedTestExecutionUnitPaths = Collections.synchronizedList(Lists.newArrayList());

		// The set is copied into a list so that it can be split into batches and matched
		// positionally against the values returned for each batch.
		executeInParallelBatches(new ArrayList<>(affectedTests), willBeDoneInParallel -> {

			PairList<PartitionAndPath, TestExecutionWithPartition> mergedExecutions =
					mergeTestExecutions(parentTestExecutionIndices, willBeDoneInParallel, this::mergeTests,
							(index, tests) -> index.getTestExecutionsForPartitionAndPaths(tests));
			// Only paths that at least one parent had a value for appear in the merged result, so
			// tests missing from every parent are neither written nor marked.
			mergedTestExecutionPaths.addAll(mergedExecutions.getFirstList());
			testExecutionIndex.setTestExecutions(mergedExecutions);

			PairList<PartitionAndPath, ExecutionUnit> mergedExecutionUnits =
					mergeTestExecutions(parentExecutionUnitIndices, willBeDoneInParallel, ExecutionUnit::merge,
							(index, units) -> index.getExecutionUnits(units));
			mergedTestExecutionUnitPaths.addAll(mergedExecutionUnits.getFirstList());
			executionUnitIndex.setExecutionUnits(mergedExecutionUnits);
		}, EXECUTIONS_MERGE_BATCH_SIZE);

		// Runs after the batch loop, so all merged paths from every batch are marked in one call
		// per index.
		testExecutionIndex.addMergedFromOtherBranchesFor(mergedTestExecutionPaths, schedulingCommit);
		executionUnitIndex.addMergedFromOtherBranchesFor(mergedTestExecutionUnitPaths, schedulingCommit);
	}

	/** Wrapper for the merge function for {@link #mergeTestExecutions} */
	private TestExecutionWithPartition mergeTests(List<TestExecutionWithPartition> tests) {
		// Every merged execution is tied to the current scheduling commit, whichever parent it
		// came from.
		return TestExecutionWithPartition.merge(getSchedulingCommit(), tests);
	}

	@VisibleForTesting
	static <T extends Serializable, Index extends IndexBase> PairList<PartitionAndPath, T> mergeTestExecutions(
			List<Index> parentTestExecutionIndices, List<PartitionAndPath> affectedTests,
			Function<List<T>, T> mergeFunction,
			BiFunctionWithException<Index, List<PartitionAndPath>, List<T>, StorageException> valueAccessor) throws StorageException {
		// The check passes only with at least two parent indices, so the step fails on a commit
		// that has a single parent.
		Preconditions.checkState(parentTestExecutionIndices.size() > 1,
				"Expecting more than two parent indexes for merge commit.");

		// Example: for affected tests [A, B], parent 1 returns [a1, null] and parent 2 returns
		// [a2, b2]. This gives A -> [a1, a2] and B -> [b2].
		ListMap<PartitionAndPath, T> allParentPathsAndTests =
				getTestExecutionsByPartitionAndPath(parentTestExecutionIndices, affectedTests, valueAccessor);

		PairList<PartitionAndPath, T> values = new PairList<>();
		for (PartitionAndPath partitionAndPath : allParentPathsAndTests.getKeys()) {
			List<T> testExecutionWithPartitions = allParentPathsAndTests.getCollection(partitionAndPath);

			// The merge function gets the values in the order of the parent indices and may
			// receive a list with just one value (B in the example above).
			T mergedExecution = mergeFunction.apply(testExecutionWithPartitions);
			values.add(partitionAndPath, mergedExecution);
		}

		return values;
	}

	/**
	 * Groups non-null values by partition and path across all parent indices, visiting the parents
	 * in list order.
	 */
	private static <T extends Serializable, Index extends IndexBase> ListMap<PartitionAndPath, T> getTestExecutionsByPartitionAndPath(
			List<Index> parentTestExecutionIndices, List<PartitionAndPath> affectedTests,
			BiFunctionWithException<Index, List<PartitionAndPath>, List<T>, StorageException> valueAccessor) throws StorageException {
		ListMap<PartitionAndPath, T> allParentPathsAndTests = new ListMap<>();
		for (Index parentTestExecutionIndex : parentTestExecutionIndices) {
			List<T> testExecutions = valueAccessor.apply(parentTestExecutionIndex, affectedTests);
			// The returned values are paired with the requested paths by position, so the accessor
			// must return one entry per requested path, in the same order.
			CollectionUtils.forEach(affectedTests, testExecutions, (test, testExecution) -> {
				// A null value means the parent has no data for that path, so that parent adds
				// nothing to the path's list.
				if (testExecution != null) {
					allParentPathsAndTests.add(test, testExecution);
				}
			});
		}
		return allParentPathsAndTests;
	}

	/**
	 * Collect all tests that have been affected by code changes in all commits that need to be merged at this merge
	 * commit.
	 */
	@VisibleForTesting
	static Set<PartitionAndPath> collectAffectedTests(ParentedCommitDescriptor schedulingCommit,
													  TestExecutionDeltaIndex testExecutionDeltaIndex,
													  CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException, CommitResolutionException {
		List<ParentedCommitDescriptor> unmergedCommits =
				TestDeltaCalculator.getUnmergedCommits(schedulingCommit, commitDescriptorIndex);
		LOGGER.info("Processing {} unmerged commits.", unmergedCommits.size());

		Set<PartitionAndPath> affectedTests = new HashSet<>();

		// We compute the intermediate results of batches of commits to reduce memory requirements.
		List<List<ParentedCommitDescriptor>> commitChunks = Lists.partition(unmergedCommits, 500);
		// The chunk size of 500 commits limits how many delta entries are loaded at once; only the
		// deduplicated set of tests is kept between chunks.
		for (List<ParentedCommitDescriptor> commitChunk : commitChunks) {
			List<TestExecutionDeltaIndex.TestExecutionDelta> testExecutionDeltas =
					testExecutionDeltaIndex.getEntries(commitChunk);
			for (TestExecutionDeltaIndex.TestExecutionDelta testExecutionDelta : testExecutionDeltas) {
				if (testExecutionDelta == null) {
					// No delta stored for this commit
					continue;
				}
				// Adding to a set removes duplicates: a test affected in several unmerged commits
				// is merged only once.
				affectedTests.addAll(testExecutionDelta.getAffectedTests());
			}
		}

		LOGGER.info("{} tests need to be merged.", affectedTests.size());
		return affectedTests;
	}
}
