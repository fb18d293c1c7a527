package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Statuses of the outsourced Clang-Tidy analysis on the execution server.
 */
@ExportToTypeScript
@IndexValueClass
public enum EClangTidyOutsourcedAnalysisStatus {
	/** The Clang-Tidy analysis is currently scheduled. */
	SCHEDULED,
	/** The Clang-Tidy analysis is currently running. */
	RUNNING,
	/** The Clang-Tidy analysis has finished and the results are available. */
	DONE,
	/** The Clang-Tidy analysis has ended exceptionally. */
	ERROR
}
