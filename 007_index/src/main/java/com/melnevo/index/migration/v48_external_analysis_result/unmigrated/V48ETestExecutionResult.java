package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/** Possible test execution results based on JUnit. */
public enum V48ETestExecutionResult {
    /** The test was successful. */
    PASSED,
    /** The test was marked as ignored or inactive. */
    IGNORED,
    /** The test was skipped because a dependency failed. */
    SKIPPED,
    /** The test failed. */
    FAILURE,
    /** The test produced an unexpected error. */
    ERROR
}
