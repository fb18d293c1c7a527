package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.utils.TempFileFactory;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/** Base class for {@link IAnalysisStep}. */
public abstract sealed class AnalysisStepBase extends MultiThreadedTriggerBase implements IAnalysisStep
		permits ChangeSynchronizerAnalysisStep, ChangeRetrieverAnalysisStep, ChangePersisterAnalysisStep, ChangeProcessorAnalysisStep {

	/** See {@link AnalysisStepContext#getProjectId()}. */
	protected PublicProjectId getProjectId() {
		return context.getProjectId();
	}

	/** See {@link AnalysisStepContext#getTempFileFactory()}. */
	protected TempFileFactory getTempFileFactory() {
		return context.getTempFileFactory();
	}

	/** See {@link AnalysisStepContext#getLockProvider()}. */
	protected ILockProvider getLockProvider() {
		return context.getLockProvider();
	}

	/** Returns the ID of this job (to be aligned with the configured triggers). */
	protected TriggerId<? extends AnalysisStepBase> getTriggerId() {
		// Narrows the context's wildcard trigger ID to this step hierarchy; every step reaching
		// here is an AnalysisStepBase by the sealed permits list.
		return context.getTriggerId().as(AnalysisStepBase.class);
	}

	/** See {@link AnalysisStepContext#getProfilingMonitor()}. */
	public IProfilingMonitor getProfilingMonitor() {
		return context.getProfilingMonitor();
	}
}
