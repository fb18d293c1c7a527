/*
 * Chooses the extraction strategies to run for one file's language. The fixed framework strategies
 * for that language come first, and a custom strategy built from the configured detection patterns
 * always comes last. A language with no framework strategies gets only the custom one.
 */
package com.melnevo.index.tests.extractor;

import com.melnevo.index.tests.extractor.boosttest.BoostTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.cmockatest.CMockaTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.custom.CustomTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.googletest.GoogleTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.junit.JUnitTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.mathworks.MathWorksClassBasedTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.mathworks.MathWorksFunctionBasedTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.nunit_mstest.CsTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.pytest_unittest.PytestAndUnittestTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.xctest.XCTestObjectiveCTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.xctest.XCTestSwiftTestCaseExtractionStrategy;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

public class TestCaseExtractionStrategyFactory {

	/**
	 * Returns a list of test extraction strategies depending on the provided
	 * language.
	 */
	public static List<ITestCaseExtractionStrategy> getStrategies(
			ELanguage language, PairList<String, String> testDetectionPatterns) {

		// The result of List.of cannot be modified, so it is copied into an ArrayList before the
		// custom strategy is appended.
		List<ITestCaseExtractionStrategy> strategies = new ArrayList<>(getLanguageSpecificStrategies(language));
		// This is added for every language, including those that hit the default branch, so
		// pattern-based detection runs even when no framework strategy exists.
		strategies.add(new CustomTestCaseExtractionStrategy(testDetectionPatterns));

		return strategies;
	}

	private static List<ITestCaseExtractionStrategy> getLanguageSpecificStrategies(ELanguage language) {
		return switch (language) {
			case CPP, C -> List.of(
					new GoogleTestCaseExtractionStrategy(),
					new CMockaTestCaseExtractionStrategy(),
					new BoostTestCaseExtractionStrategy());
			case PYTHON -> List.of(
					new PytestAndUnittestTestCaseExtractionStrategy());
			case JAVA -> List.of(
					new JUnitTestCaseExtractionStrategy());
			// C# uses one strategy class three times, and each instance looks for a different set
			// of test attribute names.
			case CS -> List.of(new CsTestCaseExtractionStrategy(
					CsTestCaseExtractionStrategy.NUNIT_TEST_ATTRIBUTE_NAMES),
					new CsTestCaseExtractionStrategy(
							CsTestCaseExtractionStrategy.MSTEST_TEST_ATTRIBUTE_NAMES),
					new CsTestCaseExtractionStrategy(
							CsTestCaseExtractionStrategy.XUNIT_TEST_ATTRIBUTE_NAMES));
			case MATLAB -> List.of(
					new MathWorksClassBasedTestCaseExtractionStrategy(),
					new MathWorksFunctionBasedTestCaseExtractionStrategy());
			case SWIFT -> List.of(
					new XCTestSwiftTestCaseExtractionStrategy());
			case OBJECTIVE_C -> List.of(
					new XCTestObjectiveCTestCaseExtractionStrategy());
			// Any other language has no framework strategies, so getStrategies returns just the
			// custom strategy.
			default -> List.of();
		};
	}

}
