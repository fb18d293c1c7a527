package org.solmerio.engine.sourcecode.coverage;

import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for the artifacts of test executions, which are not files of the project. */
public class TestArtifactUtils {

	/** The separator of uniform path segments. */
	private static final String SEPARATOR = "/";

	private TestArtifactUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the given uniform path denotes a test execution or an execution unit (or one of their roots),
	 * i.e. starts with the prefix of one of these types.
	 */
	public static boolean isTestExecutionArtifact(String uniformPath) {
		return hasTypePrefix(uniformPath, UniformPath.EType.TEST_EXECUTION)
				|| hasTypePrefix(uniformPath, UniformPath.EType.EXECUTION_UNIT);
	}

	/** Returns whether the path is the root of the given type or below it. */
	private static boolean hasTypePrefix(String uniformPath, UniformPath.EType type) {
		String prefix = type.getPrefix();
		return uniformPath.equals(prefix) || uniformPath.startsWith(prefix + SEPARATOR);
	}
}
