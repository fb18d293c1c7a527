package eu.galriro.check.framework.core.util;

import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Knowledge checks use to recognize test code. */
public class CheckForTestUtils {

	/** The fully qualified names of the annotations marking Java test methods (JUnit 4 and 5, TestNG). */
	public static final Set<String> TEST_ANNOTATION_QUALIFIED_NAMES = Set.of("org.junit.Test",
			"org.junit.jupiter.api.Test", "org.junit.jupiter.params.ParameterizedTest",
			"org.junit.jupiter.api.RepeatedTest", "org.junit.jupiter.api.TestFactory",
			"org.junit.jupiter.api.TestTemplate", "org.testng.annotations.Test");

	/** The simple names of the {@link #TEST_ANNOTATION_QUALIFIED_NAMES}. */
	public static final Set<String> TEST_ANNOTATION_SIMPLE_NAMES = Set.of("Test", "ParameterizedTest",
			"RepeatedTest", "TestFactory", "TestTemplate");

	private CheckForTestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
