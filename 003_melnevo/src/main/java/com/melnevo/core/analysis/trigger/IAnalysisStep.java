package com.melnevo.core.analysis.trigger;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.core.cancel.ICancelable;

/**
 * Interface for analysis steps of the trigger system.
 * <p>
 * Implementations must be concurrency-safe because multiple instances of the same type might execute in parallel.
 * <p>
 * Implementations are responsible for either retrieving data from an external system or conducting analyses.
 */
@IndexSubclasses
public sealed interface IAnalysisStep extends ICancelable permits AnalysisStepBase, PrivilegedTriggerBase {

	/**
	 * The main method of the job.
	 */
	void execute() throws Exception;

	/**
	 * If true, and this step would be executed sync but throws an uncaught exception, it will be retried
	 */
	default boolean shouldRescheduleOnError() {
		// Defaults to no retry; a step opts in only if rerunning after a failure is harmless.
		return false;
	}
}
