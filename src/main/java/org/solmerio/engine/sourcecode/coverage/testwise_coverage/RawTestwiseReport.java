package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Testwise report whose tests carry a coverage report of another format in their content instead of line coverage.
 * Each test's content is parsed as a report of the format named by {@link #format}.
 */
public class RawTestwiseReport {

	/** Name of the report format of the coverage reports in the contents of the tests. */
	@JsonProperty("format")
	public @Nullable String format;

	/** Whether this report contains only part of the tests of the test suite. */
	@JsonProperty("partial")
	public boolean partial;

	/** The tests, each with its coverage report as content. */
	@JsonProperty("tests")
	public final List<TestInfo> tests = new ArrayList<>();
}
