package org.solmerio.engine.sourcecode.coverage;

import com.google.common.base.Preconditions;

import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.TestExecutionUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts between the slash separated test paths of test reports (e.g.
 * <code>com/example/MyTest/testFoo[1]</code>) and the uniform paths of test executions and execution
 * units (e.g. <code>-test-execution-/com/example/MyTest/testFoo[1]</code>).
 */
public class TestUniformPathUtils {

	/** The separator of path segments. */
	private static final String SEPARATOR = "/";

	private TestUniformPathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Checks that the given string is a valid uniform path of a test execution.
	 *
	 * @throws IllegalArgumentException
	 *             if it is not.
	 */
	public static void assertIsTestExecutionPath(String uniformPath) {
		Preconditions.checkArgument(UniformPath.parse(uniformPath) instanceof TestExecutionUniformPath,
				"Uniform path for test execution must start with %s but was %s",
				UniformPath.EType.TEST_EXECUTION.getPrefix(), uniformPath);
	}

	/**
	 * Returns the test name for the uniform path of a test execution or execution unit, i.e. the path
	 * without the type prefix and with escaped slashes unescaped (the form used in test reports).
	 */
	public static String convertCoverageUnitPathToTestName(String coverageUnitPath) {
		String testName = coverageUnitPath;
		for (UniformPath.EType type : new UniformPath.EType[] { UniformPath.EType.TEST_EXECUTION,
				UniformPath.EType.EXECUTION_UNIT }) {
			String prefix = type.getPrefix() + SEPARATOR;
			if (testName.startsWith(prefix)) {
				testName = testName.substring(prefix.length());
				break;
			}
		}
		return UniformPath.unescapeSegment(testName);
	}

	/**
	 * Returns the test execution uniform path for a slash separated test path from a test report.
	 * Slashes within the bracketed parameter part (e.g. <code>test[a/b]</code>) are escaped, so the
	 * parameters stay part of the last segment; empty segments are dropped.
	 */
	public static UniformPath escapeAndConvertToTestExecutionUniformPath(String testPath) {
		return TestExecutionUniformPath.ROOT.resolve(RelativeUniformPath.of(escapeSlashesInBrackets(testPath)));
	}

	/**
	 * Returns the execution unit uniform path for a slash separated execution unit path from a test
	 * report. Empty segments are dropped.
	 */
	public static UniformPath convertToExecutionUnitUniformPath(String executionUnitPath) {
		return UniformPath.EType.EXECUTION_UNIT.root().resolve(RelativeUniformPath.of(executionUnitPath));
	}

	/** Escapes the slashes that are within square brackets. */
	private static String escapeSlashesInBrackets(String testPath) {
		StringBuilder result = new StringBuilder();
		int bracketDepth = 0;
		for (char character : testPath.toCharArray()) {
			if (character == '[') {
				bracketDepth++;
			} else if (character == ']' && bracketDepth > 0) {
				bracketDepth--;
			}
			if (bracketDepth > 0 && character == '/') {
				result.append(UniformPath.escapeSegment(SEPARATOR));
			} else {
				result.append(character);
			}
		}
		return result.toString();
	}
}
