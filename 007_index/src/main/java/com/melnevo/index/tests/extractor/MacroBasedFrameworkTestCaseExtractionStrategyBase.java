package com.melnevo.index.tests.extractor;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for test case extraction strategies that are based on macro
 * definitions.
 */
public abstract class MacroBasedFrameworkTestCaseExtractionStrategyBase
		implements ITestCaseExtractionStrategy {

	/**
	 * Entities that cannot be found for a start token, and entities without a suite and case name,
	 * are skipped silently, so a file can yield fewer tests than keyword occurrences.
	 */
	@Override
	public PairList<String, TestImplementation> extractTestCases(
			TokenElementTransformContext context,
			TypeIndexCache typeIndex) {
		PairList<String, TestImplementation> extractedTestCases = new PairList<>();
		List<IToken> testStartTokens = findTestStartTokens(context,
				getTestCaseKeywords());

		// One entry per start token, in token order, so the result keeps the order in which the
		// tests appear in the file.
		PairList<IToken, Optional<ShallowEntity>> testEntities = findTestEntitiesCorrespondingToTestStartTokens(
				context, testStartTokens);

		for (int i = 0; i < testEntities.size(); i++) {
			Optional<ShallowEntity> optionalRawEntity = testEntities.getSecond(i);
			if (!optionalRawEntity.isEmpty()) {
				ShallowEntity rawEntity = optionalRawEntity.get();
				Optional<Pair<String, String>> testSuiteAndCaseName = determineTestSuiteAndCaseName(
						rawEntity.includedTokens(), context.getPreprocessedTokens(),
						context);

				if (!testSuiteAndCaseName.isEmpty()) {
					String testSuiteName = testSuiteAndCaseName.get().getFirst();
					String testCaseName = testSuiteAndCaseName.get().getSecond();

					// The suite and case names become two separate escaped path segments, so a
					// separator inside a name stays part of that segment.
					UniformPath testUniformPath = TestCaseExtractionUtils.convertToTestImplementationUniformPath(context.getUniformPath(),
							testSuiteName, testCaseName);
					// The display name joins the unescaped names with the path separator, e.g.
					// suite "Math" and case "Add" give "Math/Add".
					String testName = testSuiteName + UniformPathUtils.SEPARATOR + testCaseName;
					TestImplementation testImplementation = determineTestImplementation(testName,
							context, rawEntity);
					extractedTestCases.add(testUniformPath.toString(), testImplementation);
				}
			}
		}
		return extractedTestCases;
	}

	/**
	 * Builds the implementation for a raw entity: the comment search maps raw offsets to filtered
	 * offsets through the context, because the searched tokens are non-raw.
	 */
	protected static @NonNull TestImplementation determineTestImplementation(
			String testName, TokenElementTransformContext context, ShallowEntity rawShallowEntity) {
		TextRegionLocation codeLocation = context.createLocationForRawShallowEntity(rawShallowEntity);
		TextRegionLocation codeLocationWithComment = TestCaseExtractionUtils
				.createCommentIncludingLocationForShallowEntity(context, rawShallowEntity, codeLocation,
						context::getNonRawOffset);

		return new TestImplementation(testName,
				TestCaseExtractionUtils.buildImplementationHash(rawShallowEntity), codeLocation,
				codeLocationWithComment);
	}

	/** Returns the language specific test case keywords, e.g., TEST. */
	protected abstract Set<String> getTestCaseKeywords();

	/**
	 * Returns all tokens of the context whose text is one of the given test
	 * case keywords, in token order.
	 */
	protected static List<IToken> findTestStartTokens(
			TokenElementTransformContext context, Set<String> testCaseKeywords) {
		// Matches whole token texts only, so a keyword that appears as part of a longer identifier
		// does not start a test.
		List<IToken> testStartTokens = new ArrayList<>();
		for (IToken token : context.getTokens()) {
			if (testCaseKeywords.contains(token.getText())) {
				testStartTokens.add(token);
			}
		}
		return testStartTokens;
	}

	/**
	 * Pairs each test start token with the entity found for the raw line of
	 * that token (see {@link #findEntity}).
	 */
	protected PairList<IToken, Optional<ShallowEntity>> findTestEntitiesCorrespondingToTestStartTokens(
			TokenElementTransformContext context, List<IToken> testStartTokens) {
		PairList<IToken, Optional<ShallowEntity>> testEntities = new PairList<>();
		for (IToken testStartToken : testStartTokens) {
			// Token offsets are converted to raw lines because findEntity looks up the entity by
			// raw line.
			int rawStartLine = context.getRawLineFromOffset(testStartToken.getOffset());
			Optional<ShallowEntity> shallowEntity = findEntity(context,
					rawStartLine);
			testEntities.add(testStartToken, shallowEntity);
		}
		return testEntities;
	}

	/**
	 * Returns the entity of the test starting at the given raw line. If no entity
	 * could be found, the result is empty.
	 */
	protected abstract Optional<ShallowEntity> findEntity(TokenElementTransformContext context, int rawStartLine);

	/**
	 * Returns the test suite and test case name from the first two name strings
	 * placed as parameters in the macro.
	 */
	protected Optional<Pair<String, String>> determineTestSuiteAndCaseName(
			List<IToken> testCaseEntityTokens, List<IToken> preprocessedTokens, TokenElementTransformContext context) {
		// The names passed as macro parameters are expected at token index 2
		// and 4. If a preprocessed token exists at the same position, its text
		// is used instead.
		String testSuiteName = testCaseEntityTokens.get(2).getText();
		// Assumes the entity has at least five tokens; a shorter entity throws
		// IndexOutOfBoundsException instead of yielding an empty result.
		String testCaseName = testCaseEntityTokens.get(4).getText();
		int rawTestSuiteTokenOffset = testCaseEntityTokens.get(2).getOffset();
		int rawTestNameTokenOffset = testCaseEntityTokens.get(4).getOffset();
		// Raw offsets are mapped to filtered offsets first, since the preprocessed tokens are
		// positioned in the filtered text.
		int filteredTestSuiteTokenOffset = context.getNonRawOffset(rawTestSuiteTokenOffset);
		int filteredTestNameTokenOffset = context.getNonRawOffset(rawTestNameTokenOffset);
		int preprocessedTestSuiteTokenIndex = TokenStreamUtils.indexOfByOffset(preprocessedTokens,
				filteredTestSuiteTokenOffset);
		int preprocessedTestNameTokenIndex = TokenStreamUtils.indexOfByOffset(preprocessedTokens,
				filteredTestNameTokenOffset);
		// An index of -1 means no preprocessed token starts at that offset, and the raw name is
		// kept.
		if (preprocessedTestSuiteTokenIndex != -1) {
			testSuiteName = preprocessedTokens.get(preprocessedTestSuiteTokenIndex).getText();
		}
		if (preprocessedTestNameTokenIndex != -1) {
			testCaseName = preprocessedTokens.get(preprocessedTestNameTokenIndex).getText();
		}

		// Always returns a present value, so callers never hit the empty branch through this
		// implementation.
		return Optional.of(Pair.createPair(testSuiteName, testCaseName));
	}
}
