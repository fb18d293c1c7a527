package com.melnevo.index.migration.v123_compile_commands;

/**
 * Represents the result of an test execution
 *
 * @category entity
 */
public enum V123ETestExecutionResult {

    PASSED("passed"),
    IGNORED("ignored"),
    SKIPPED("skipped"),
    FAILURE("failure"),
    ERROR("error"),
    INCONCLUSIVE("inconclusive");

    private String readableName;

    /**
     * The readable name is stored in lowercase, as in "failure" for FAILURE.
     */
    private V123ETestExecutionResult(String readableName) {
        this.readableName = readableName;
    }
}
