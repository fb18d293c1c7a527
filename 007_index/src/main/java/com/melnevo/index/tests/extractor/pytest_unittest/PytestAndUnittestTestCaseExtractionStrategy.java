/*
 * Collects pytest and unittest test cases from a Python file's shallow entities: top-level
 * functions become tests without a class, and classes contribute their direct children as tests
 * qualified by the class name. A child or function counts as a test only when its name starts with
 * "test_". Each hit is turned into a name and TestImplementation pair by the shared extraction
 * utilities.
 */
package com.melnevo.index.tests.extractor.pytest_unittest;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Strategy for extracting test cases based on unittest and pytest.
 */
public class PytestAndUnittestTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	/**
	 * Matched case-sensitively against the whole start of the name, so "test_login" qualifies
	 * while "Test_login" and "testLogin" do not.
	 */
	private static final String PYTEST_TEST_METHOD_PREFIX = "test_";

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndex) {
		PairList<String, TestImplementation> extractedTestCases = new PairList<>();
		List<ShallowEntity> entities = context.getShallowEntitiesWithPreprocessorTokens();
		DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, context.getUniformPath());
		// Only the entities in this list and the direct children of type entities are visited, so
		// a test nested inside an inner class or function is not found. Entities of other kinds
		// are ignored.
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.TYPE) {
				extractedTestCases.addAll(extractTestCasesFromTestClass(context, entity));
			} else if (entity.getType() == EShallowEntityType.METHOD) {
				// Top-level test functions have no enclosing class
				extractedTestCases.addAll(extractTestCasesFromTestMethod(context, "", entity));
			}
		}
		return extractedTestCases;
	}

	/** Extracts test cases from the given test class. */
	private static PairList<String, TestImplementation> extractTestCasesFromTestClass(
			TokenElementTransformContext context, ShallowEntity classEntity) {
		PairList<String, TestImplementation> result = new PairList<>();

		// Every direct child is passed on whatever its kind, and only the name prefix decides
		// whether it becomes a test.
		for (int i = 0; i < classEntity.getChildren().size(); i++) {
			result.addAll(extractTestCasesFromTestMethod(context, classEntity.getName(),
					classEntity.getChildren().get(i)));
		}
		return result;
	}

	/** Extracts test cases from the given test method. */
	private static PairList<String, TestImplementation> extractTestCasesFromTestMethod(
			TokenElementTransformContext context, String testClassName, ShallowEntity testEntity) {
		PairList<String, TestImplementation> result = new PairList<>();
		// A non-test entity yields an empty Optional, so the list stays empty rather than holding
		// a placeholder.
		result.addIfPresent(extractTestCaseAlwaysUnparameterized(context, testClassName, testEntity));
		return result;
	}

	/**
	 * Returns the name and {@link TestImplementation} for the {@link ShallowEntity}
	 * if its name starts with the test method prefix. The name is prefixed with the
	 * test class name, if there is one.
	 */
	private static Optional<Pair<String, TestImplementation>> extractTestCaseAlwaysUnparameterized(
			TokenElementTransformContext context, String testClassName, ShallowEntity entity) {
		// Entities without a name are skipped before the prefix check, which would otherwise
		// dereference null.
		if (entity.getName() == null || !entity.getName().startsWith(PYTEST_TEST_METHOD_PREFIX)) {
			return Optional.empty();
		}
		// The class name is passed even when it is empty, which happens for top-level functions.
		UniformPath testPath = TestCaseExtractionUtils.convertToTestImplementationUniformPath(context.getUniformPath(),
				testClassName, entity.getName());
		String testName = entity.getName();
		// For a class "TestFoo" and method "test_bar" the name becomes "TestFoo", SEPARATOR,
		// "test_bar". A top-level "test_baz" keeps just "test_baz".
		if (!StringUtils.isEmpty(testClassName)) {
			testName = testClassName + UniformPathUtils.SEPARATOR + testName;
		}

		return Optional.of(TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, context,
				testPath, entity));
	}

}
