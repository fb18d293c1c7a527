package com.melnevo.index.report.testexecution.mstest;

import com.melnevo.index.report.testexecution.TestReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses test results of MSTest / VSTest in the TRX format. Each top-level {@code UnitTestResult} of the report is a
 * test execution; its test is found through the {@code testId} among the {@code UnitTest} definitions, whose
 * {@code TestMethod} names the class (e.g. {@code Namespace.Class, Assembly}) and the method. The test path is the
 * class name split at its dots, followed by the test name.
 */
public class MsTestReportParser extends TestReportParserBase {

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath)
			throws ReportParserException {
		TrxHandler handler = new TrxHandler();
		try {
			XMLUtils.parseSAX(report, handler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
		for (TestResult result : handler.results) {
			reportTestExecution(result.toBuilder(handler.classNamesByTestId.get(result.testId)));
		}
	}

	/** Maps the outcome of a TRX test result to the result of a test execution. */
	static ETestExecutionResult mapOutcome(@Nullable String outcome) {
		if (outcome == null) {
			return ETestExecutionResult.IGNORED;
		}
		return switch (outcome) {
			case "Passed", "PassedButRunAborted" -> ETestExecutionResult.PASSED;
			case "Failed" -> ETestExecutionResult.FAILURE;
			case "Error", "Timeout", "Aborted" -> ETestExecutionResult.ERROR;
			case "Inconclusive" -> ETestExecutionResult.INCONCLUSIVE;
			case "NotExecuted", "NotRunnable", "Disconnected" -> ETestExecutionResult.SKIPPED;
			default -> ETestExecutionResult.IGNORED;
		};
	}

	/**
	 * Parses a TRX duration ({@code hh:mm:ss.fffffff}, hours may exceed 24, an optional leading day count is separated
	 * by a dot) into seconds.
	 */
	static double parseDurationSeconds(String duration) throws SAXException {
		String[] parts = duration.trim().split(":");
		if (parts.length != 3) {
			throw new SAXException("Invalid test duration: " + duration);
		}
		try {
			String hours = parts[0];
			double days = 0;
			int dayEnd = hours.indexOf('.');
			if (dayEnd >= 0) {
				days = Double.parseDouble(hours.substring(0, dayEnd));
				hours = hours.substring(dayEnd + 1);
			}
			return ((days * 24 + Double.parseDouble(hours)) * 60 + Double.parseDouble(parts[1])) * 60
					+ Double.parseDouble(parts[2]);
		} catch (NumberFormatException e) {
			throw new SAXException("Invalid test duration: " + duration, e);
		}
	}

	/** A test result read from the report, waiting for the class name of its test. */
	private static class TestResult {

		private final String testId;
		private final String testName;
		private final ETestExecutionResult result;
		private final double durationSeconds;
		private final StringBuilder failureMessage = new StringBuilder();

		private TestResult(String testId, String testName, ETestExecutionResult result, double durationSeconds) {
			this.testId = testId;
			this.testName = testName;
			this.result = result;
			this.durationSeconds = durationSeconds;
		}

		/** Creates the test execution, placed under the given class name if known. */
		private TestExecution.Builder toBuilder(@Nullable String className) {
			TestExecution.Builder builder;
			if (className == null) {
				builder = TestExecution.Builder.fromRelativePath(UniformPath.escapeSegment(testName));
			} else {
				builder = TestExecution.Builder.fromClassAndName(className, testName);
			}
			builder.setResult(result).setDurationInSeconds(durationSeconds);
			if (!failureMessage.isEmpty()) {
				builder.setFailureMessage(failureMessage.toString());
			}
			return builder;
		}
	}

	/** SAX handler collecting the test results and the class names of the test definitions. */
	private static class TrxHandler extends DefaultHandler {

		private final List<TestResult> results = new ArrayList<>();

		/** The class name (without assembly) per test id. */
		private final Map<String, String> classNamesByTestId = new HashMap<>();

		/** The top-level result being read, {@code null} outside of one. */
		private @Nullable TestResult currentResult;

		/** Nesting depth of {@code UnitTestResult} elements (inner results of data-driven tests). */
		private int resultDepth;

		/** The id of the test definition being read. */
		private @Nullable String currentTestId;

		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			text.setLength(0);
			switch (localName) {
				case "UnitTestResult" -> {
					resultDepth++;
					if (resultDepth == 1) {
						String duration = attributes.getValue("duration");
						double seconds = 0;
						if (duration != null) {
							seconds = parseDurationSeconds(duration);
						}
						currentResult = new TestResult(String.valueOf(attributes.getValue("testId")),
								String.valueOf(attributes.getValue("testName")),
								mapOutcome(attributes.getValue("outcome")), seconds);
					}
				}
				case "UnitTest" -> currentTestId = attributes.getValue("id");
				case "TestMethod" -> {
					String className = attributes.getValue("className");
					if (currentTestId != null && className != null) {
						// e.g. "Namespace.Class, Assembly, Version=1.0.0.0"
						classNamesByTestId.put(currentTestId, className.split(",")[0].trim());
					}
				}
				default -> {
					// other elements carry no data needed here
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			switch (localName) {
				case "UnitTestResult" -> {
					if (resultDepth == 1 && currentResult != null) {
						results.add(currentResult);
						currentResult = null;
					}
					resultDepth--;
				}
				case "UnitTest" -> currentTestId = null;
				case "Message" -> appendToFailureMessage(false);
				case "StackTrace" -> appendToFailureMessage(true);
				default -> {
					// nothing to do
				}
			}
		}

		/** Adds the text of the element just closed to the failure message of the current result. */
		private void appendToFailureMessage(boolean onNewLine) {
			if (currentResult == null || text.isEmpty()) {
				return;
			}
			if (onNewLine && !currentResult.failureMessage.isEmpty()) {
				currentResult.failureMessage.append('\n');
			}
			currentResult.failureMessage.append(text.toString().trim());
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (currentResult != null) {
				text.append(ch, start, length);
			}
		}
	}
}
