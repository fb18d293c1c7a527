package com.melnevo.index.report;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Exported so that the TypeScript side uses the same constant names.
 */
@ExportToTypeScript
public enum EReportContentType {
	/** The report contains findings. */
	FINDINGS,

	/** The report contains coverage. */
	COVERAGE,

	/** The report contains test executions. */
	TEST_EXECUTIONS,

	/** The report contains some other data. */
	OTHER;
}
