package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.core.cancel.ICancelable;

/**
 * Base interface implemented by all server-side pipeline analysis steps.
 *
 * @see AnalysisStepBase
 * @see ChangeRetrieverAnalysisStep
 * @see ChangeProcessorAnalysisStep
 * @see IPreAnnouncingAnalysisStep
 */
public interface IAnalysisStep extends ICancelable {

	void execute() throws Exception;

	/**
	 * By default a failed step is not rescheduled; steps override this to opt in.
	 */
	default boolean shouldRescheduleOnError() {
		return false;
	}

}
