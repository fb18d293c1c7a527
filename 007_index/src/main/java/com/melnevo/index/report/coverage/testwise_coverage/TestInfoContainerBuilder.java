package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.commons.utils.StringPool;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.TestInfoContainer;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestParameter;
import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestwiseCoverageReport;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Builds the TestInfoContainers for the tests contained in a {@link TestwiseCoverageReport}.
 */
public interface TestInfoContainerBuilder {

	/**
	 * Turns every test of the report into containers through the retriever; a test that fails with
	 * an IllegalArgumentException may be dropped while the remaining tests are still processed.
	 */
	void build(TestwiseCoverageReport testwiseCoverageReport) throws StorageException, ReportParserException;

	/**
	 * Creates the TestInfoContainer for the given test. If an execution unit is given, the test path is placed below
	 * it.
	 */
	default TestInfoContainer createTestwiseCoverageInfo(TestInfo test,
														 CoverageInfoRetriever coverageInfoRetriever,
														 boolean partOfPartialReport,
														 @Nullable String executionUnit) {
		// The execution unit path has its execution-unit type prefix and separator stripped, so
		// the test path becomes "unit/test" rather than repeating the type prefix inside the test
		// execution path.
		String testPath = test.uniformPath.trim();
		if (executionUnit != null) {
			testPath = StringUtils.stripPrefix(executionUnit,
					UniformPath.EType.EXECUTION_UNIT.getPrefix() + UniformPathUtils.SEPARATOR) + UniformPathUtils.SEPARATOR + testPath;
		}
		// Parameters are appended before escaping so that the bracketed suffix becomes part of the
		// single test execution path, keeping parameterized runs of one test apart.
		testPath = appendParameters(testPath, test.parameters);
		UniformPath testExecutionPath = TestUniformPathUtils.escapeAndConvertToTestExecutionUniformPath(testPath);
		TestInfoContainer testwiseCoverageInfo = coverageInfoRetriever.createTestwiseCoverageInfo(
				StringPool.intern(testExecutionPath.toString()));
		testwiseCoverageInfo.setPartOfPartialReport(partOfPartialReport);
		testwiseCoverageInfo.setTestLocations(test.testLocations);
		return testwiseCoverageInfo;
	}

	/**
	 * Adds the parameters of the test in square brackets to the end of the test name with a comma as separator. E.g.
	 * "Test1[param1, param2]".
	 */
	@VisibleForTesting
	static String appendParameters(String testPath, @Nullable List<TestParameter> parameters) {
		// A null list and an empty list both leave the path unchanged, so "Test1" never gets a
		// trailing "[]".
		if (parameters == null || parameters.isEmpty()) {
			return testPath;
		}
		return testPath + "[" + parameters.stream()
										  .map(TestParameter::toString)
										  .collect(Collectors.joining(", ")) + "]";
	}
}
