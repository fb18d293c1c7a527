package com.melnevo.index.tests;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.testimpact.ExecutionUnitIndex;

import java.util.Collection;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Stores changed tests related to executions and tests that need to be rerun
 * per commit. Accumulates all changes made over time.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class TestExecutionDeltaIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/** Delta of the keys changed in the {@link TestExecutionIndex}. */
	@DeltaSource(TestExecutionIndex.class)
	private KeyDelta testExecutionDelta;

	/** Deltas for the execution-units. */
	@DeltaSource(ExecutionUnitIndex.class)
	private KeyDelta executionUnitDelta;

	/** The index storing the test execution deltas per commit. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TestExecutionDeltaIndex testExecutionDeltaIndex;

	@Override
	public void execute() throws StorageException {
		// Keys changed in either source index are unioned into one list and turned into partition
		// and path pairs, so a test touched by both deltas is recorded once for the scheduling
		// commit.
		Collection<PartitionAndPath> partitionAndPaths = PartitionIndexBase.getPartitionAndPaths(CollectionUtils.unionList(
				testExecutionDelta.getAddedOrChangedKeysAsStrings(),
				executionUnitDelta.getAddedOrChangedKeysAsStrings()));
		// Entries are merged into any delta already stored for this commit instead of replacing
		// it, so changes from several runs of this step accumulate.
		testExecutionDeltaIndex.insertOrMerge(getSchedulingCommit(), partitionAndPaths);
	}
}
