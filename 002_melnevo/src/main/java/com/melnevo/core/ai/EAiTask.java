package com.melnevo.core.ai;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** An AI task that can be requested, linked with a verbal complexity level. */
@ExportToTypeScript
public enum EAiTask {

	/** Summarize code. */
	SUMMARIZE_CODE(EAiTaskComplexity.LOW),

	/** Fix a code finding. */
	FIX_FINDING(EAiTaskComplexity.MEDIUM),

	/** Review code. */
	MERGE_REQUEST_REVIEW(EAiTaskComplexity.HIGH),

	/** Cluster tests. */
	TEST_CLUSTERING(EAiTaskComplexity.MEDIUM);

	/** The complexity of this AI task. Used to satisfy routing configurations. */
	private final EAiTaskComplexity complexity;

	/**
	 * Each task has a fixed complexity, which routing uses instead of the task itself to pick a
	 * model.
	 */
	EAiTask(EAiTaskComplexity complexity) {
		this.complexity = complexity;
	}

	/** Returns the complexity of this AI task. Used to satisfy routing configurations. */
	public EAiTaskComplexity getComplexity() {
		return complexity;
	}
}
