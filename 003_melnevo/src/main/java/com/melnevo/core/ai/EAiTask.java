package com.melnevo.core.ai;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Known AI task for which different models can be used.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAiTask {

	/**
	 * Each constant fixes its complexity here. The enum is exported to TypeScript and stored in
	 * backed-up index values, so renaming or removing a constant affects both of those.
	 */
	SUMMARIZE_CODE(EAiTaskComplexity.LOW), FIX_FINDING(EAiTaskComplexity.MEDIUM), MERGE_REQUEST_REVIEW(
			EAiTaskComplexity.HIGH), MERGE_REQUEST_REVIEW_VERIFICATION(
			EAiTaskComplexity.MEDIUM), MERGE_REQUEST_REVIEW_CONSOLIDATION(
			EAiTaskComplexity.MEDIUM), ARCHITECTURE_MODELING(EAiTaskComplexity.HIGH), TEST_CLUSTERING(EAiTaskComplexity.MEDIUM);

	/** Complexity of the task. */
	private final EAiTaskComplexity complexity;

	/** Constructor. */
	private EAiTask(EAiTaskComplexity complexity) {
		this.complexity = complexity;
	}

	/** Returns the complexity of the task. */
	public EAiTaskComplexity getComplexity() {
		return complexity;
	}
}
