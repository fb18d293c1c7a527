package com.melnevo.core.analysis.trigger;

import org.jspecify.annotations.NullMarked;

/** Base class for triggers which update content-store data structures of the index. */
@NullMarked
public abstract class ContentUpdaterAnalysisStep extends ChangeProcessorAnalysisStep {

	/**
	 * Only content-updater actions are accepted, which the compiler enforces through the sealed
	 * action hierarchy.
	 */
	protected final void addPostTriggerAction(IPostTriggerAction.IContentUpdaterPostTriggerAction action) {
		getContext().addPostTriggerAction(action);
	}
}
