package com.melnevo.index.tests.extractor.boosttest;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.MacroBasedFrameworkTestCaseExtractionStrategyBase;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Test case extraction for boost test framework. Detects test cases, recognized by macros, and test suites.
 * <p>
 * Enclosing test suites are tracked on a stack and build up the test location, which is stored as UniformPath together with the
 * name of the test case.
 */
public class BoostTestCaseExtractionStrategy extends MacroBasedFrameworkTestCaseExtractionStrategyBase {

	@Override
	protected Set<String> getTestCaseKeywords() {
		// All macros are reported, including the suite start and suite end ones, so suites are
		// found as start tokens and can maintain the stack.
		return EBoostTestKeyword.VALUES;
	}

	@Override
	protected Optional<ShallowEntity> findEntity(TokenElementTransformContext context, int rawStartLine) {
		// The filter accepts everything, so any raw entity that starts on the macro's line is
		// used.
		return context.getRawShallowEntityAtRawStartLine(rawStartLine, entity -> true);
	}

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndex) {
		PairList<String, TestImplementation> extractedTestCases = new PairList<>();
		List<IToken> testStartTokens = findTestStartTokens(context, getTestCaseKeywords());
		PairList<IToken, Optional<ShallowEntity>> testEntities = findTestEntitiesCorrespondingToTestStartTokens(
				context, testStartTokens);
		// The stack holds the names of the suites that are currently open. Entities are processed
		// in token order, so each suite start is pushed before its test cases are seen.
		Stack<String> testSuiteStack = new Stack<>();
		for (int i = 0; i < testEntities.size(); i++) {
			Optional<ShallowEntity> optionalRawEntity = testEntities.getSecond(i);
			if (optionalRawEntity.isEmpty()) {
				// the test start token could not be mapped to a shallow entity,
				// so we cannot determine a test case or a test suite from it
				continue;
			}

			ShallowEntity rawEntity = optionalRawEntity.get();
			IToken token = testEntities.getFirst(i);
			String tokenText = token.getText();
			Optional<Pair<UniformPath, TestImplementation>> testImplementationPathPair = getTestImplementation(
					tokenText, rawEntity, context, testSuiteStack);
			testImplementationPathPair
					.ifPresent(testImplementationPath -> extractedTestCases.add(testImplementationPath.getFirst().toString(),
							testImplementationPath.getSecond()));
		}
		return extractedTestCases;
	}

	private Optional<Pair<UniformPath, TestImplementation>> getTestImplementation(String tokenText,
			ShallowEntity rawEntity, TokenElementTransformContext context, Stack<String> testSuiteStack) {
		// A suite start only changes the stack and never produces a test case by itself.
		if (tokenText.equals(EBoostTestKeyword.BOOST_AUTO_TEST_SUITE.name())
				|| tokenText.equals(EBoostTestKeyword.BOOST_FIXTURE_TEST_SUITE.name())) {
			String testSuiteName = determineTestCaseOrTestSuiteName(context, rawEntity.includedTokens(),
					context.getPreprocessedTokens());
			if (!testSuiteName.isEmpty()) {
				testSuiteStack.push(testSuiteName);
			}
		} else if (tokenText.equals(EBoostTestKeyword.BOOST_AUTO_TEST_SUITE_END.name())) {
			// a suite end without a recorded suite start has nothing to close
			if (!testSuiteStack.isEmpty()) {
				testSuiteStack.pop();
			}
		} else {
			String testCaseName = determineTestCaseOrTestSuiteName(context, rawEntity.includedTokens(),
					context.getPreprocessedTokens());
			if (testCaseName.isEmpty()) {
				return Optional.empty();
			}
			UniformPath testUniformPath = getTestUniformPath(testSuiteStack, testCaseName, context.getUniformPath());
			// For example, suites A and B with case T give the name "A/B/T". With no suite open,
			// the name begins with "/".
			String testName = String.join(UniformPathUtils.SEPARATOR, testSuiteStack) + "/" + testCaseName;
			TestImplementation testImplementation = determineTestImplementation(testName, context, rawEntity);

			return Optional.of(new Pair<>(testUniformPath, testImplementation));
		}
		return Optional.empty();
	}

	/**
	 * Combines the test name and the test suite names from the testSuiteStack to a UniformPath.
	 */
	private UniformPath getTestUniformPath(Stack<String> testSuiteTree, String testCaseName, String uniformPath) {
		// The case name is pushed only for the path conversion and popped again straight after, so
		// the stack still holds only suite names when this returns.
		testSuiteTree.push(testCaseName);
		UniformPath testUniformPath = TestCaseExtractionUtils
				.convertToTestImplementationUniformPath(uniformPath, testSuiteTree.toArray(new String[0]));
		testSuiteTree.pop();
		return testUniformPath;
	}

	/**
	 * Determines the name of the test case or test suite from the tokens of the boost macro. The position of the name token depends
	 * on the macro, where {@link EBoostTestKeyword#BOOST_DATA_TEST_CASE_F} is handled separately. If a preprocessed token exists at
	 * the same offset, its text is used as the name.
	 */
	private String determineTestCaseOrTestSuiteName(TokenElementTransformContext context,
			List<IToken> testCaseEntityTokens, List<IToken> preprocessedTokens) {
		// Index 2 is the name token after the macro name and the opening parenthesis. For example,
		// in BOOST_AUTO_TEST_CASE(foo) the name is at index 2.
		int index = 2;
		if (testCaseEntityTokens.get(0).getText().equals(EBoostTestKeyword.BOOST_DATA_TEST_CASE_F.name())) {
			// the BOOST_DATA_TEST_CASE_F has 2 more tokens before the test name than the rest of the boost test case macros
			index = 4;
		}
		String testName = testCaseEntityTokens.get(index).getText();
		int nameTokenOffset = testCaseEntityTokens.get(index).getOffset();

		// The name token's raw offset is converted to a filtered offset, because preprocessed
		// tokens come from the comment-stripped stream.
		int preprocessedNameTokenIndex = TokenStreamUtils.indexOfByOffset(preprocessedTokens,
				context.getNonRawOffset(nameTokenOffset));
		// If no preprocessed token is found at that offset, the raw token text is used as the
		// name.
		if (preprocessedNameTokenIndex != -1) {
			// calculate the name with preprocessed tokens
			testName = preprocessedTokens.get(preprocessedNameTokenIndex).getText();
		}
		return testName;
	}
}
