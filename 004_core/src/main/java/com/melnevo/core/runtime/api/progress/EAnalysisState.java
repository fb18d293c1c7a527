package com.melnevo.core.runtime.api.progress;

import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A rough description of the analysis state of a project. */
@ExportToTypeScript
@IndexValueClass
public enum EAnalysisState {

	/** Analysis after Melnevo was starting and the configured start date. */
	INITIAL_ANALYSIS,
	/**
	 * Analyzing history of Watchers with a specific timestamp (not using the live revision table).
	 */
	HISTORY_ANALYSIS,
	/**
	 * Analysis of newly discovered revisions.
	 */
	LIVE_ANALYSIS,
	/**
	 * Process the live analysis revisions that failed to be processed in live mode.
	 */
	CATCHUP_LIVE_ANALYSIS,
	/**
	 * Removing the effects of an invalid commit.
	 */
	ROLLBACK_ANALYSIS;

	/** All states that are not the final live analysis */
	public static final EnumSet<EAnalysisState> INTERMEDIATE_ANALYSIS_STATES = EnumSet.of(HISTORY_ANALYSIS,
			ROLLBACK_ANALYSIS, CATCHUP_LIVE_ANALYSIS);

	/**
	 * The {@link EAnalysisState} to transition to after analyzing a revision of a given {@link EAnalysisState} rollback
	 * commit.
	 */
	public static EAnalysisState getAnalysisStateAfterRollback(EAnalysisState preRollbackState) {
		// Only the two live states lead to a rollback state; every other state, including
		// ROLLBACK_ANALYSIS itself, maps to HISTORY_ANALYSIS.
		if (preRollbackState == LIVE_ANALYSIS || preRollbackState == CATCHUP_LIVE_ANALYSIS) {
			return ROLLBACK_ANALYSIS;
		} else {
			// although we might never have been in an analysis state where analyzing a rollback commit is possible,
			// we must somehow handle this case, which is best achieved with HISTORY_ANALYSIS, which will stay valid.
			return HISTORY_ANALYSIS;
		}
	}

}
