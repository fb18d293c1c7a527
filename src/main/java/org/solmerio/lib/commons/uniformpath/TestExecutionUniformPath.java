package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.util.List;

/**
 * A {@link UniformPath} of type {@link UniformPath.EType#TEST_EXECUTION}, i.e. the path of a test execution
 * from a test report.
 */
public final class TestExecutionUniformPath extends UniformPath {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The root of all test execution paths. */
	public static final TestExecutionUniformPath ROOT = new TestExecutionUniformPath(List.of());

	/** Constructor for the given (escaped, validated) segments below the root. */
	/* package */ TestExecutionUniformPath(List<String> segments) {
		super(EType.TEST_EXECUTION, segments);
	}
}
