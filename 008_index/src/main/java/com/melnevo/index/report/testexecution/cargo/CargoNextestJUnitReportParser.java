package com.melnevo.index.report.testexecution.cargo;

import com.melnevo.index.report.testexecution.junit.JUnitReportParser;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.jspecify.annotations.Nullable;

/**
 * Parser for JUnit XML reports produced by `cargo-nextest`. Identical to the
 * standard JUnit parser except that Rust-style test names (`module::submodule::test_name`)
 * are converted to a relative-path form (`module/submodule/test_name`).
 */
public class CargoNextestJUnitReportParser extends JUnitReportParser {

    /**
     * Ignores the class and suite names entirely, so the test path comes only from the name, e.g.
     * "a::b::c" becomes "a/b/c".
     */
    @Override
    protected TestExecution.Builder createTestExecutionBuilder(@Nullable String className, String name,
            @Nullable String testSuiteName) {
        return TestExecution.Builder.fromRelativePath(name.replace("::", "/"));
    }
}
