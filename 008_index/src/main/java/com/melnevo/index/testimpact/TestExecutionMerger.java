/*
 * Merges, for a merge commit, the test executions and execution units of every test touched by
 * commits that this merge brings in. The affected partition/path pairs are found first through the
 * unmerged commits and the test execution delta index, and the set is recorded in that delta
 * index. It is then processed in parallel batches: each batch reads the values of its tests from
 * every parent revision's index, merges them per pair, and writes the results to the current
 * indices. The paths written by all batches are gathered in shared synchronized lists, so they can
 * be marked as merged from other branches once every batch is done.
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
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Processes merge commits in the data tree and merges the test executions and execution units of the affected tests.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class TestExecutionMerger extends MergeCommitAnalysisStepBase {

	// Number of affected tests per parallel batch; each batch makes one read per parent index for
	// each of the two value types.
	private static final int EXECUTIONS_MERGE_BATCH_SIZE = 100;

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionIndex testExecutionIndex;

	// One read-only index per parent revision; mergeTestExecutions requires more than one entry.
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

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionMergeBarrierIndex mergeBarrierIndex;

	@Override
	public void processMergeCommit() throws StorageException, ExecutionException {
		CommitDescriptor schedulingCommit = getSchedulingCommit();

		Set<PartitionAndPath> affectedTests;

		try {
			// On a commit resolution failure the error is logged and the method returns before any
			// index is written, so this merge commit gets no merged data.
			affectedTests = collectAffectedTests(schedulingCommit, testExecutionDeltaIndex, commitDescriptorIndex);
		} catch (CommitResolutionException e) {
			LOGGER.error("Failed to collect affected tests.", e);
			return;
		}

		// The affected set is stored for the scheduling commit before the merged values are
		// written.
		testExecutionDeltaIndex.insertOrMerge(schedulingCommit, affectedTests);

		// Synchronized because the batch bodies run in parallel and each one appends the paths it
		// wrote.
		List<PartitionAndPath> mergedTestExecutionPaths = Collections.synchronizedList(Lists.newArrayList());
		List<PartitionAndPath> mergedTestExecutionUnitPaths = Collections.synchronizedList(Lists.newArrayList());

		executeInParallelBatches(new ArrayList<>(affectedTests), testsChunk -> {
			// For example, a test that has an execution in both parents gets a list of two
			// executions, and mergeTests turns them into one execution for the scheduling commit.
			PairList<PartitionAndPath, TestExecutionWithPartition> mergedExecutions = mergeTestExecutions(parentTestExecutionIndices, testsChunk,
					this::mergeTests, TestExecutionIndex::getTestExecutionsForPartitionAndPaths);
			mergedTestExecutionPaths.addAll(mergedExecutions.getFirstList());
			testExecutionIndex.setTestExecutions(mergedExecutions);

			// Execution units go through the same per-path merge, with
			// ExecutionUnit::mergeWithWorstResult as the merge function.
			PairList<PartitionAndPath, ExecutionUnit> mergedExecutionUnits = mergeTestExecutions(parentExecutionUnitIndices, testsChunk,
					ExecutionUnit::mergeWithWorstResult, ExecutionUnitIndex::getExecutionUnits);
			mergedTestExecutionUnitPaths.addAll(mergedExecutionUnits.getFirstList());
			executionUnitIndex.setExecutionUnits(mergedExecutionUnits);

		}, EXECUTIONS_MERGE_BATCH_SIZE);

		// Runs only after executeInParallelBatches has returned, so it covers the paths written by
		// every batch.
		testExecutionIndex.addMergedFromOtherBranchesFor(mergedTestExecutionPaths, schedulingCommit);
		executionUnitIndex.addMergedFromOtherBranchesFor(mergedTestExecutionUnitPaths, schedulingCommit);
	}

	/** Merges the given test executions for the scheduling commit. */
	private TestExecutionWithPartition mergeTests(List<TestExecutionWithPartition> tests) {
		// Reads the scheduling commit on each call, so every merged execution is attributed to the
		// commit being processed.
		return TestExecutionWithPartition.merge(getSchedulingCommit(), tests);
	}

	/** Merges the values of the affected tests from all parent indices with the given merge function. */
	@VisibleForTesting
	static <T extends Serializable, Index extends PartitionIndexBase> PairList<PartitionAndPath, T> mergeTestExecutions(
			List<Index> parentTestExecutionIndices, List<PartitionAndPath> affectedTests, Function<List<T>, T> mergeFunction,
			BiFunctionWithException<Index, List<PartitionAndPath>, List<T>, StorageException> valueAccessor) throws StorageException {
		// A commit with only one parent index fails here with an IllegalStateException.
		Preconditions.checkState(parentTestExecutionIndices.size() > 1,
				"Expecting more than two parent indexes for merge commit.");

		ListMap<PartitionAndPath, T> allParentPathsAndTests = getTestExecutionsByPartitionAndPath(parentTestExecutionIndices, affectedTests,
				valueAccessor);
		PairList<PartitionAndPath, T> values = new PairList<>();
		// Only pairs that have a non-null value in at least one parent are keys. A pair missing
		// from every parent is never written, and a pair found in only one parent still goes
		// through the merge function as a one-element list.
		for (PartitionAndPath partitionAndPath : allParentPathsAndTests.getKeys()) {
			List<T> testExecutionWithPartitions = allParentPathsAndTests.getCollection(partitionAndPath);
			T mergedExecution = mergeFunction.apply(testExecutionWithPartitions);
			values.add(partitionAndPath, mergedExecution);
		}
		return values;
	}

	/**
	 * Returns a map of all partitions and paths from all parent indices with a list of all values from the parent
	 * indices corresponding to that path.
	 */
	private static <T extends Serializable, Index extends PartitionIndexBase> ListMap<PartitionAndPath, T> getTestExecutionsByPartitionAndPath(
			List<Index> parentTestExecutionIndices, List<PartitionAndPath> affectedTests,
			BiFunctionWithException<Index, List<PartitionAndPath>, List<T>, StorageException> valueAccessor) throws StorageException {
		ListMap<PartitionAndPath, T> allParentPathsAndTests = new ListMap<>();
		for (Index parentTestExecutionIndex : parentTestExecutionIndices) {
			// The accessor's result is matched to affectedTests by position, so it must return one
			// entry per requested pair, in the same order.
			List<T> testExecutions = valueAccessor.apply(parentTestExecutionIndex, affectedTests);
			CollectionUtils.forEach(affectedTests, testExecutions, (test, testExecution) -> {
				// A null means that this parent holds no value for the pair, so the parent adds
				// nothing to that pair's list.
				if (testExecution != null) {
					allParentPathsAndTests.add(test, testExecution);
				}
			});
		}
		return allParentPathsAndTests;
	}

	@VisibleForTesting
	static Set<PartitionAndPath> collectAffectedTests(CommitDescriptor schedulingCommit, TestExecutionDeltaIndex testExecutionDeltaIndex,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException, CommitResolutionException {
		List<CommitDescriptor> unmergedCommits = TestDeltaCalculator.getUnmergedCommits(schedulingCommit, commitDescriptorIndex);
		LOGGER.info("Processing {} unmerged commits.", unmergedCommits.size());
		// Because the result is a set, a test changed in several unmerged commits is merged only
		// once.
		Set<PartitionAndPath> affectedTests = testExecutionDeltaIndex.collectAffectedTestExecutions(unmergedCommits);
		LOGGER.info("{} tests need to be merged.", affectedTests.size());
		return affectedTests;
	}
}
