package com.melnevo.index.report.testexecution.junit;

import com.melnevo.index.report.testexecution.TestReportParserBase;
import com.melnevo.index.utils.LocaleIndependentDoubleParser;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams the XML with SAX, building one test execution per testcase element and reporting it when
 * that element closes.
 */
public class JUnitReportParser extends TestReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** XML element representing a single test. */
	private static final String TESTCASE_ELEMENT = "testcase";

	// example: example_FunctionsTest_addMultiputTest(example.FunctionsTest)[5]
	// captures first method name with optional parameter repetition
	// example: example_FunctionsTest_test2(example.FunctionsTest)
	private static final Pattern JUNIT_TEST_START_PATTERN = Pattern
			.compile("(?s)^([^( \\W]+\\([^)]*\\))(.*)");

	/**
	 * Marker thrown to skip the remainder of the report.
	 */
	private static class SkipReportException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public SkipReportException(String message) {
			super(message);
		}
	}

	private class JUnitSaxHandler extends DefaultHandler {

		/** Current test suite name. */
		private String currentTestSuiteName;

		/** Current test case. Can be filled from {@link #characters(char[], int, int)}. */
		private TestExecution.Builder currentTestCase;

		/**
		 * We accumulate all text outside XML tags (occurring in {@link #characters(char[], int, int)}. Note that we
		 * have to reset this at the start of every element, as we can't guarantee that
		 * {@link #characters(char[], int, int)} is only called once per element.
		 */
		private final StringBuilder currentText = new StringBuilder();

		/**
		 * Holds the message attribute of the latest error element; it is never cleared, so a later
		 * failure without its own message reuses it.
		 */
		private String errorMessage;

		@Override
		public void startElement(String uriArgument, String localNameArgument, String qualifiedNameArgument,
				Attributes attributes) throws SAXException {
			// NOTE: we use local-name instead of qualified-name, as prefixes may
			// differ (e.g. j: and junit:)

			currentText.setLength(0);

			if (TESTCASE_ELEMENT.equals(localNameArgument)) {
				enterTestCase(attributes);
			} else if ("testsuite".equals(localNameArgument)) {
				enterTestSuite(attributes);
			} else if ("error".equals(localNameArgument)) {
				// Only the attribute is stored here; the result is set when the element ends, once
				// its text has been collected.
				errorMessage = attributes.getValue("message");
			} else if ("failsafe-summary".equalsIgnoreCase(localNameArgument)) {
				// Unchecked so it can pass through the SAX parser and be caught separately,
				// logging a warning instead of failing the upload.
				throw new SkipReportException("Invalid file format. JUnit summary files should not be uploaded!");
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Text collected since the start of failure or error is its body, because currentText
			// is cleared at every element start.
			switch (localName) {
			case TESTCASE_ELEMENT:
				reportTestExecution(currentTestCase);
				currentTestCase = null;
				break;
			case "failure":
				handleFailedTest(ETestExecutionResult.FAILURE);
				break;
			case "error":
				handleFailedTest(ETestExecutionResult.ERROR);
				break;
			case "skipped":
				// Assumes skipped appears only inside a testcase; elsewhere currentTestCase is
				// null and this throws a NullPointerException.
				currentTestCase.setResult(ETestExecutionResult.SKIPPED);
				break;
			default:
				break;
			}
		}

		private void handleFailedTest(ETestExecutionResult failure) throws SAXException {
			if (currentTestCase == null) {
				throw new SAXException("Encountered failure or error element outside of testcase element!");
			}

			if (errorMessage != null && !errorMessage.isEmpty()) {
				// Body text comes first and the message is appended after a separator; with an
				// empty body only the message remains.
				currentText.append(currentText.length() == 0 ? "" : "\nMessage: ").append(errorMessage);
			}

			currentTestCase.setResult(failure);
			currentTestCase.setFailureMessage(currentText.toString());
		}

		private void enterTestSuite(Attributes attributes) {
			currentTestSuiteName = attributes.getValue("name");
		}

		private void enterTestCase(Attributes attributes) throws SAXException {
			// The builder is nulled at the testcase end, so a non-null value here means testcase
			// elements are nested.
			if (currentTestCase != null) {
				throw new SAXException("Not expecting nested test cases!");
			}

			String name = truncateLongParameterizedTests(attributes.getValue("name"));
			String className = attributes.getValue("classname");
			currentTestCase = createTestExecutionBuilder(className, name, currentTestSuiteName);

			String time = attributes.getValue("time");
			if (time != null) {
				// Parsed independent of locale so that a value like "1.5" reads the same on every
				// server.
				currentTestCase.setDurationInSeconds(LocaleIndependentDoubleParser.parseDouble(time));
			}

			// Result defaults to PASSED and is overridden by nested failure, error or skipped
			// elements.
			if (Boolean.parseBoolean(attributes.getValue("ignored"))) {
				currentTestCase.setResult(ETestExecutionResult.IGNORED);
			} else {
				currentTestCase.setResult(ETestExecutionResult.PASSED);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (currentTestCase != null) {
				currentText.append(ch, start, length);
			}
		}

		@Override
		public void error(SAXParseException exception) throws SAXException {
			// Recoverable parse errors are escalated so a malformed report fails instead of being
			// partly indexed.
			throw exception;
		}
	}

	@Override
	protected void parseStringReportInternal(String stringReport, @Nullable String sourcePath)
			throws ReportParserException {
		try {
			// A new handler per report keeps suite and test state from leaking between reports.
			XMLUtils.parseSAX(stringReport, new JUnitSaxHandler());
		} catch (org.xml.sax.SAXException | IOException e) {
			throw new ReportParserException(e);
		} catch (SkipReportException e) {
			LOGGER.warn("Skipped parsing of report " + Optional.ofNullable(sourcePath).orElse("<unknown>") + ": "
					+ e.getMessage(), e);
		}
	}

	/** Truncates the given test case name if it is a long parameterized test. */
	public static String truncateLongParameterizedTests(String testCaseName) {
		// Names up to 400 characters are kept as they are; longer ones are shortened only if the
		// pattern matches and the result is at most 347 characters.
		if (testCaseName.length() <= 400) {
			return testCaseName;
		}
		Matcher matcher = JUNIT_TEST_START_PATTERN.matcher(testCaseName);
		if (!matcher.matches()) {
			return testCaseName;
		}
		String shortenedTestName = TestExecution.Builder.buildTruncatedTestName(matcher.group(1), matcher.group(2));
		if (shortenedTestName.length() > 347) {
			return testCaseName;
		}
		return shortenedTestName;
	}

	/** Creates a test execution builder from the class, test and test suite names. */
	protected TestExecution.Builder createTestExecutionBuilder(@Nullable String className, String name,
			@Nullable String testSuiteName) {
		if (!StringUtils.isEmpty(className)) {
			return TestExecution.Builder.fromClassAndName(className, name);
		}
		// When no class name is given, the suite name serves as the class, unless it equals the
		// test name, which would repeat the name.
		if (!StringUtils.isEmpty(testSuiteName) && !testSuiteName.equals(name)) {
			return TestExecution.Builder.fromClassAndName(testSuiteName, name);
		}
		return TestExecution.Builder.fromRelativePath(name);
	}

}
