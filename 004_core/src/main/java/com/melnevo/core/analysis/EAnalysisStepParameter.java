package com.melnevo.core.analysis;

/**
 * Defines all hints that can be given via {@link AnalysisStep#hints()}
 */
public enum EAnalysisStepParameter {
	/**
	 * With the annotation present, the annotated {@link AnalysisStep} wishes to merge its input deltas (created via the
	 * relevant {@link IndexAccess} annotations) into a single, aggregated delta.
	 */
	MERGE_INPUT_DELTAS,
	/**
	 * Hint that the analysis step is ignored for rollback.
	 */
	IGNORE_FOR_ROLLBACK,
	/**
	 * Hint that concurrent executions of this step are limited (see {@link AnalysisStep#concurrencyLimit()}).
	 */
	LIMIT_CONCURRENT_EXECUTIONS,
	/**
	 * Hint that this step requires parent adjustment of commits for previously forked commits.
	 */
	COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS
}
