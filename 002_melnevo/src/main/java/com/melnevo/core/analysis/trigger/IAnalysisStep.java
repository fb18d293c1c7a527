package com.melnevo.core.analysis.trigger;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.engine.core.cancel.ICancelable;

/**
 * A trigger executing one step of an analysis.
 */
@IndexSubclasses
public interface IAnalysisStep extends ICancelable {

	/**
	 * Performs the analysis step.
	 * <p>
	 * Results from successful execution of this method may be {@link AnalysisStepContext#addPostTriggerAction added to the job
	 * context} for post-processing.
	 *
	 * @throws Exception Some implementations may just throw to let the job system handle exceptions.
	 */
	void execute() throws Exception;

	/**
	 * Returns whether this step should be rescheduled if it fails. Default implementation returns {@code false}.
	 */
	default boolean shouldRescheduleOnError() {
		// Without an override, a failing step is not rescheduled.
		return false;
	}

}
