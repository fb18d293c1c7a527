/*
 * Chooses the test case extraction strategies to run for a file's language. getStrategies copies
 * the language-specific list into a mutable list and always appends a custom strategy built from
 * the given detection patterns, so every language gets at least that one. The private switch maps
 * each supported language to its framework strategies and gives any other language an empty
 * immutable list.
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
import com.melnevo.index.tests.extractor.rust.RustTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.xctest.XCTestObjectiveCTestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.xctest.XCTestSwiftTestCaseExtractionStrategy;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

public class TestCaseExtractionStrategyFactory {

    /** Returns the strategies to extract test cases for the given language. */
    public static List<ITestCaseExtractionStrategy> getStrategies(ELanguage language,
            PairList<String, String> testDetectionPatterns) {
        // The copy is needed because List.of returns an immutable list, on which add would throw
        // UnsupportedOperationException.
        List<ITestCaseExtractionStrategy> strategies = new ArrayList<>(getLanguageSpecificStrategies(language));
        // The custom strategy is appended last, after the framework strategies; for a language
        // that reaches the default branch, it is the only element.
        strategies.add(new CustomTestCaseExtractionStrategy(testDetectionPatterns));
        return strategies;
    }

    private static List<ITestCaseExtractionStrategy> getLanguageSpecificStrategies(ELanguage language) {
        return switch (language) {
            case JAVA, KOTLIN, GROOVY -> List.of(new JUnitTestCaseExtractionStrategy());
            case PYTHON -> List.of(new PytestAndUnittestTestCaseExtractionStrategy());
            // C and C++ files get three independent strategies, each a separate way to recognize
            // tests in the same file.
            case C, CPP, CPP_MS_CLI -> List
                    .of(new GoogleTestCaseExtractionStrategy(), new CMockaTestCaseExtractionStrategy(),
                            new BoostTestCaseExtractionStrategy());
            case MATLAB -> List
                    .of(new MathWorksClassBasedTestCaseExtractionStrategy(),
                            new MathWorksFunctionBasedTestCaseExtractionStrategy());
            // One C# strategy class is created three times, each with a different attribute name
            // set, so NUnit, MSTest and xUnit tests are recognized separately.
            case CS -> List
                    .of(new CsTestCaseExtractionStrategy(CsTestCaseExtractionStrategy.NUNIT_TEST_ATTRIBUTE_NAMES),
                            new CsTestCaseExtractionStrategy(CsTestCaseExtractionStrategy.MSTEST_TEST_ATTRIBUTE_NAMES),
                            new CsTestCaseExtractionStrategy(CsTestCaseExtractionStrategy.XUNIT_TEST_ATTRIBUTE_NAMES));
            case SWIFT -> List.of(new XCTestSwiftTestCaseExtractionStrategy());
            case OBJECTIVE_C -> List.of(new XCTestObjectiveCTestCaseExtractionStrategy());
            case RUST -> List.of(new RustTestCaseExtractionStrategy());
            // Languages not listed get no framework strategy, which leaves only the custom one
            // added by getStrategies.
            default -> List.of();
        };
    }
}
