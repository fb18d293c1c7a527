package com.melnevo.index.tests.extractor.mathworks;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ITestCaseExtractionStrategy} implementation to determine all unit test methods of MATLAB unit tests written within in classes inherited from a testing class.
 */
public class MathWorksClassBasedTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	/**
	 * Finds test functions based on the following criteria:
	 * 1. Matlab files contains a class inheriting from another class
	 * 2. The class has "methods" blocks with "Test" as input parameter
	 * 3. The 'methods' block contains function definitions with "testCase" as input parameter
	 */
	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndex) {
		// Pairs are added in source order, class by class, and duplicates are not removed.
		PairList<String, TestImplementation> testCases = new PairList<>();

		// criterion 1. class within the file inherits from a another => Unit test class
		List<ShallowEntity> unitTestClasses = context.getShallowEntitiesWithPreprocessorTokens().stream()
				.filter(MathWorksClassBasedTestCaseExtractionStrategy::isChildClass).toList();

		// Only top-level entities are checked for being classes, so a class nested inside another
		// entity is never treated as a test class.
		for (ShallowEntity unitTestClass : unitTestClasses) {

			// criterion 2. "methods" block within the class has "Test" as an input parameter
			List<ShallowEntity> testMethodsBlocks = unitTestClass.getChildren().stream()
					.filter(MathWorksClassBasedTestCaseExtractionStrategy::isTestMethodsBlock).toList();

			// Only direct children of the class are checked, and a class may hold several Test
			// methods blocks.
			for (ShallowEntity methodsBlock : testMethodsBlocks) {

				// criterion 3. functions in "methods" block with "testCase" as an input parameter
				List<ShallowEntity> testFunctions = methodsBlock.getChildren().stream()
						.filter(MathWorksClassBasedTestCaseExtractionStrategy::isTestFunction).toList();

				for (ShallowEntity functionEntity : testFunctions) {
					// The class name becomes the first segment of the test name and path, so no
					// package or folder prefix is added.
					testCases.add(extractNameAndTestImplementation(unitTestClass.getName(), context, functionEntity));
				}
			}
		}
		return testCases;
	}

	/**
	 * The entity must have subtype "class" and declare at least one parent class. Which parent it
	 * is does not matter.
	 */
	private static boolean isChildClass(ShallowEntity entity) {
		if (!entity.getSubtype().equals("class")) {
			return false;
		}

		List<IToken> parentClassTokens = LanguageFeatureParser.MATLAB.extractParentClassTokens(entity);
		return !parentClassTokens.isEmpty();
	}

	/**
	 * The entity must be a "methods" block whose attribute list contains "Test".
	 */
	private static boolean isTestMethodsBlock(ShallowEntity entity) {
		if (!entity.getSubtype().equals("methods")) {
			return false;
		}
		return LanguageFeatureParser.MATLAB.containsInputParameter(entity, "Test");
	}

	/**
	 * The function must be a METHOD and take a parameter named "testCase". Its name is not
	 * checked.
	 */
	private static boolean isTestFunction(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}
		return LanguageFeatureParser.MATLAB.containsInputParameter(entity, "testCase");
	}

	/**
	 * Package-private so that the function-based strategy can reuse it. The test name is the first
	 * segment + SEPARATOR + the function name, for example "MyTests" and "testAdd" give "MyTests"
	 * + SEPARATOR + "testAdd".
	 */
	static Pair<String, TestImplementation> extractNameAndTestImplementation(String firstTestNameSegment,
			TokenElementTransformContext context, ShallowEntity functionEntity) {
		UniformPath
				testPath = TestCaseExtractionUtils.convertToTestImplementationUniformPath(context.getUniformPath(),
				firstTestNameSegment, functionEntity.getName());

		String testName = firstTestNameSegment + UniformPathUtils.SEPARATOR + functionEntity.getName();

		return TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, context, testPath,
				functionEntity);
	}

}
