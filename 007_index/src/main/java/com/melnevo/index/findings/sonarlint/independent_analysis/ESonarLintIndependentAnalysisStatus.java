package com.melnevo.index.findings.sonarlint.independent_analysis;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stored in the index and exported to TypeScript, so renaming a constant breaks stored values and
 * the frontend.
 */
@IndexValueClass
@ExportToTypeScript
public enum ESonarLintIndependentAnalysisStatus {

    /** Analysis was scheduled, has not started yet. */
    SCHEDULED,

    /** Analysis is running right now. */
    RUNNING,

    /** Analysis is done, results were transferred to this server. */
    DONE,

    /** Session key is not known, either unknown or removed after completion. */
    UNKNOWN,

    /** Some exception happened. */
    ERROR,

}
