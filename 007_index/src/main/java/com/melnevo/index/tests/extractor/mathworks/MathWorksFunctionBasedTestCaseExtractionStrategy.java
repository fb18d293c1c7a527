/*
 * Finds function-based MATLAB tests in one file. Only the context's entity list is scanned,
 * without descending into children, and only entities of subtype "function" count. The main
 * function has a test-like name and equals the file's base name. Other functions whose names look
 * like tests and that take a testCase parameter become test cases. With no main function nothing
 * is returned; otherwise each test is named after the main function, using the class-based
 * strategy's helper.
 */
package com.melnevo.index.tests.extractor.mathworks;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.utils.FileNameUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link ITestCaseExtractionStrategy} implementation to determine all unit test methods of pure function based MATLAB unit tests.
 */
public class MathWorksFunctionBasedTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	/**
	 * Finds test functions based on the following criteria:
	 * 1. Matlab files contains a function with the name of the file, named like a test
	 * or ending on 'Tests'
	 * 2. Any test functions within
	 */
	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndex) {

		List<ShallowEntity> functionEntities = context.getShallowEntitiesWithPreprocessorTokens().stream()
				.filter(entity -> entity.getSubtype().equals("function"))
				.toList();

		String mainFunctionName = null;
		List<ShallowEntity> testFunctions = new ArrayList<>();

		for (ShallowEntity functionEntity : functionEntities) {
			String functionName = functionEntity.getName();

			// The else-if means a function chosen as main is never also collected as a test case.
			if (isMainTestFunction(context, functionName)) {
				mainFunctionName = functionName;
			} else if (isTestFunction(functionEntity)) {
				testFunctions.add(functionEntity);
			}
		}

		// Test functions are gathered before this check, so their position before or after the
		// main function in the file does not matter.
		if (mainFunctionName == null) {
			return PairList.emptyPairList();
		}

		PairList<String, TestImplementation> result = new PairList<>();
		for (ShallowEntity testFunction : testFunctions) {
			result.add(
					MathWorksClassBasedTestCaseExtractionStrategy.extractNameAndTestImplementation(mainFunctionName,
							context, testFunction));
		}
		return result;
	}

	private static boolean isMainTestFunction(TokenElementTransformContext context, String functionName) {
		// The suffix check is case-sensitive and is needed on its own: "calcTests" lowercased is
		// "calctests", which ends in "tests", not "test".
		return (isTestFunctionName(functionName) || functionName.endsWith("Tests")) &&
				FileNameUtils.getBaseName(context.getUniformPath()).equals(functionName);
	}

	private static boolean isTestFunction(ShallowEntity functionEntity) {
		if (!isTestFunctionName(functionEntity.getName())) {
			return false;
		}
		return LanguageFeatureParser.MATLAB.containsInputParameter(functionEntity, "testCase");
	}

	/**
	 * Compares in lowercase, so "testAdd", "addTest" and "ADDTEST" all match, and so does any name
	 * that merely ends in those letters, such as "latest".
	 */
	private static boolean isTestFunctionName(String functionName) {
		String functionNameLowerCase = functionName.toLowerCase();
		return functionNameLowerCase.startsWith("test") || functionNameLowerCase.endsWith("test");
	}

}
