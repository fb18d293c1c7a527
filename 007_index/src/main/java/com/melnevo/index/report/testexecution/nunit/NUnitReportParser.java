package com.melnevo.index.report.testexecution.nunit;

import com.melnevo.index.report.testexecution.TestReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses test results in NUnit XML format.
 */
public class NUnitReportParser extends TestReportParserBase {

	/** SAX handler for NUnit XML files. */
	private class NUnitSaxHandler extends DefaultHandler {

		/**
		 * Element name of XML elements containing test results.
		 */
		private static final String TEST_CASE_ELEMENT = "test-case";

		/** Failure message of failed tests. */
		private static final String MESSAGE_ELEMENT = "message";

		/** Stacktrace of failed tests. */
		private static final String STACK_TRACE_ELEMENT = "stack-trace";

		/** Failure element with test results. */
		private static final String FAILURE_ELEMENT = "failure";

		/**
		 * Current test case. Only non-<code>null</code> after
		 * {@link #startElement(String, String, String, Attributes)} has been called
		 * for a test element.
		 */
		private TestExecution.Builder currentTestCase;

		/** Concatenated character data of current text element. */
		private final StringBuilder currentText = new StringBuilder();

		/**
		 * Concatenated exception message of current test, built by the
		 * {@link #appendToFailureMessage(String)} method.
		 */
		private final StringBuilder currentFailureMessage = new StringBuilder();

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName,
								 Attributes attributes) throws SAXException {

			// Text is collected per element, so it is cleared at every start tag; otherwise text
			// of an earlier sibling would leak into the next message or stack trace.
			currentText.setLength(0);

			if (TEST_CASE_ELEMENT.equals(localName)) {
				enterTestCase(attributes);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			switch (localName) {
				case TEST_CASE_ELEMENT -> {
					// Reports the builder and resets it so a following test-case is not mistaken
					// for a nested one.
					reportTestExecution(currentTestCase);
					currentTestCase = null;
				}
				case FAILURE_ELEMENT -> setFailureMessage();
				// Message and stack trace are appended in document order; the failure element
				// closes after them, so its handler sees the finished text.
				case MESSAGE_ELEMENT, STACK_TRACE_ELEMENT -> appendToFailureMessage(localName);
			}
		}

		/** Builds the failure message. */
		private void appendToFailureMessage(String localName) {
			// Text outside a test case is never collected, so elements there are ignored.
			if (currentTestCase == null) {
				return;
			}
			if (localName.equals(MESSAGE_ELEMENT)) {
				currentFailureMessage.append(currentText);
			} else if (localName.equals(STACK_TRACE_ELEMENT)) {
				// The stack trace goes on a new line after the message, e.g. "boom" then "\n at X"
				// gives "boom\n at X".
				currentFailureMessage.append("\n").append(currentText);
			}
		}

		/** Sets the failure message. */
		private void setFailureMessage() {
			if (currentTestCase == null) {
				return;
			}
			// Sets whatever was gathered so far, which is the empty string if the failure had no
			// message or stack trace.
			currentTestCase.setFailureMessage(currentFailureMessage.toString());
		}

		/** Called when a new test case has been entered. */
		private void enterTestCase(Attributes attributes) throws SAXException {
			// Only one builder is held at a time, so a nested test-case is rejected instead of
			// overwriting the outer one.
			if (currentTestCase != null) {
				throw new SAXException("Not expecting nested test cases!");
			}
			// Cleared per test so one test's failure text never carries into the next.
			currentFailureMessage.setLength(0);
			initializeCurrentTestCase(attributes);
			setDuration(attributes);

			// Maps the result attribute; unknown values are treated as ignored
			String result = attributes.getValue("result");
			// A missing result attribute makes this switch throw a NullPointerException, because
			// switching on a null string is not allowed.
			switch (result) {
				case "Passed", "Success" -> currentTestCase.setResult(ETestExecutionResult.PASSED);
				case "Failed", "Failure" -> currentTestCase.setResult(ETestExecutionResult.FAILURE);
				case "Error" -> currentTestCase.setResult(ETestExecutionResult.ERROR);
				case "Inconclusive" -> currentTestCase.setResult(ETestExecutionResult.INCONCLUSIVE);
				case "Skipped" -> currentTestCase.setResult(ETestExecutionResult.SKIPPED);
				default -> currentTestCase.setResult(ETestExecutionResult.IGNORED);
			}
		}

		/** Initializes the current test result. */
		private void initializeCurrentTestCase(Attributes attributes) {
			// Find name
			String name = attributes.getValue("fullname");
			// Falls back to the short name when fullname is absent; if both are missing,
			// convertNameToPath fails on null.
			if (name == null) {
				name = attributes.getValue("name");
			}

			String path = convertNameToPath(name);
			currentTestCase = TestExecution.Builder.fromRelativePath(path);
		}

		/**
		 * Converts a test name to a path, treating dots outside of parentheses as
		 * path separators.
		 */
		private static String convertNameToPath(String name) {
			int parenthesesNestingDepth = 0;
			StringBuilder path = new StringBuilder();

			// Dots inside parentheses belong to parameter values, e.g. "A.B.T(1.5)" becomes
			// "A/B/T(1.5)" and not a path split at "1".
			for (char c : name.toCharArray()) {
				if (c == '(') {
					parenthesesNestingDepth++;
				} else if (c == ')') {
					parenthesesNestingDepth--;
				}

				if (c == '.' && parenthesesNestingDepth == 0) {
					path.append("/");
				} else if (c == '.' && parenthesesNestingDepth > 0) {
					path.append(c);
				} else {
					// Every other character, parentheses included, is escaped one at a time so it
					// cannot act as a path separator.
					path.append(UniformPath.escapeSegment(String.valueOf(c)));
				}
			}
			return path.toString();
		}

		/**
		 * Parses the test duration given in the testcase attributes and sets it.
		 */
		private void setDuration(Attributes attributes) {
			String duration = attributes.getValue("duration");
			String time = attributes.getValue("time");
			// Duration wins over time when both are present; a non-numeric value throws
			// NumberFormatException.
			if (duration != null) {
				currentTestCase.setDurationInSeconds(Double.parseDouble(duration));
			} else if (time != null) {
				currentTestCase.setDurationInSeconds(Double.parseDouble(time));
			}
		}

		/** {@inheritDoc} */
		@Override
		public void characters(char[] ch, int start, int length) {
			// Character data is only kept while inside a test case.
			if (currentTestCase != null) {
				currentText.append(ch, start, length);
			}
		}

		/** {@inheritDoc} */
		@Override
		public void error(SAXParseException e) throws SAXException {
			// we throw all parsing errors -- otherwise we will not be notified if the wrong file has been selected
			throw e;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath)
			throws ReportParserException {
		try {
			XMLUtils.parseSAX(report, new NUnitSaxHandler());
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}
}
