/*
 * Runs as an analysis step in two phases for the scheduling commit: first it updates the methods'
 * last-tested timestamps, then it synchronizes the test information into the index. Both phases
 * share one parameter object and the step's parallel batch executor. A commit resolution failure
 * in the first phase is logged and skips the second.
 */
package com.melnevo.index.testgap;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.repository.CommitResolutionException;

import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Updates the last tested timestamps of methods and synchronizes the test information to the index.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class TestGapSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final TestInfoProcessorParameters parameters = new TestInfoProcessorParameters();

	@StepParameterObject
	private final MethodLastTestedSynchronizer testInfoSynchronizer = new MethodLastTestedSynchronizer();

	@Override
	public void execute() throws StorageException, ExecutionException {
		getProfilingMonitor().startProfiling("update last tested timestamps");
		try {
			new TestInfoRegionUpdater(getSchedulingCommit(), parameters, this::executeInParallelBatches)
					.updateLastTestedTimestamps();
		} catch (CommitResolutionException e) {
			LOGGER.error("Failed to update last tested timestamps.", e);
			// Returning here skips the synchronization below; the finally block still closes
			// profiling.
			return;
		} finally {
			// Because this sits in finally, the profiling section is stopped whether the update
			// succeeds, fails on commit resolution or throws StorageException or
			// ExecutionException.
			getProfilingMonitor().stopProfiling("update last tested timestamps");
		}

		// Only reached once the update has finished, so it works with the refreshed timestamps.
		testInfoSynchronizer.process(getSchedulingCommit(), parameters, getProfilingMonitor(), this::executeInParallelBatches);
	}

}
