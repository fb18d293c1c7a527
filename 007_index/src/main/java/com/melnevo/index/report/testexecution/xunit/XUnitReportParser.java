/*
 * Parses xUnit XML with an ElementEnumSaxHandler that starts at TEST and has two handlers. The
 * test handler opens a TestExecution builder from the element's type, name, result and time
 * attributes, then reports it when the element ends. The failure handler writes its text into that
 * open builder. Both handlers share the currentResult field, so one element's start must be
 * followed by its end before the next test begins.
 */
package com.melnevo.index.report.testexecution.xunit;

import com.melnevo.index.report.testexecution.TestReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.ElementEnumSaxHandler;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses test results in XUnit XML format.
 */
public class XUnitReportParser extends TestReportParserBase {

	/**
	 * Handler for failure/error elements.
	 */
	private final ElementEnumSaxHandler.ElementHandler<EXUnitElement> failureHandler =
			new ElementEnumSaxHandler.TextElementHandler<>() {
		@Override
		public void onText(EXUnitElement element, String text) {
			// Relies on testHandler having opened currentResult for the enclosing test.
			currentResult.setFailureMessage(text);
		}
	};

	/**
	 * Handler for testcase elements.
	 */
	private final ElementEnumSaxHandler.ElementHandler<EXUnitElement> testHandler =
			new ElementEnumSaxHandler.ElementHandler<>() {
		@Override
		public void onStartElement(EXUnitElement element, Attributes attributes)
				throws SAXException {
			if (currentResult != null) {
				// currentResult is still set only when a test starts before the previous one
				// ended.
				throw new SAXException("Not expecting nested test cases!");
			}

			String className = getAttribute(attributes, EXUnitAttribute.TYPE);
			String qualifiedName = getAttribute(attributes, EXUnitAttribute.NAME);
			// Example: type "Ns.FooTests" and name "Ns.FooTests.Bar" give the test name "Bar".
			String name = StringUtils.stripPrefix(qualifiedName, className + ".");
			currentResult = TestExecution.Builder.fromClassAndName(className, name);

			String result = getAttribute(attributes, EXUnitAttribute.RESULT);
			currentResult.setResult(testOutcomeToResult(result));

			String timeString = getAttribute(attributes, EXUnitAttribute.TIME);
			// A missing or empty time attribute leaves the duration unset. Otherwise "0.25"
			// becomes 0.25 seconds.
			if (!StringUtils.isEmpty(timeString)) {
				currentResult.setDurationInSeconds(Double.parseDouble(timeString));
			}

		}

		@Override
		public void onEndElement(EXUnitElement exUnitElement) throws SAXException {
			reportTestExecution(currentResult);
			// Clearing the field lets the next TEST start pass the nesting check.
			currentResult = null;
		}

		private ETestExecutionResult testOutcomeToResult(String testOutcome) {
			return switch (testOutcome) {
				case "Pass" -> ETestExecutionResult.PASSED;
				case "Skip" -> ETestExecutionResult.SKIPPED;
				case "Fail" -> ETestExecutionResult.FAILURE;
				// Any other outcome string, such as "NotRun", is recorded as IGNORED.
				default -> ETestExecutionResult.IGNORED;
			};
		}

	};
	/**
	 * Current test case. Only non-<code>null</code> during parsing.
	 */
	private TestExecution.Builder currentResult;

	/**
	 * Returns attribute value for given key. The key is the lowercase
	 * {@link Enum#name()} of the given enum constant.
	 */
	private static String getAttribute(Attributes attributes, Enum<?> name) {
		// Example: EXUnitAttribute.TYPE reads the attribute "type".
		return attributes.getValue(name.name().toLowerCase());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath)
			throws ReportParserException {
		// TEST is passed as the first element the handler expects.
		ElementEnumSaxHandler<EXUnitElement> saxHandler = new ElementEnumSaxHandler<>(
				EXUnitElement.TEST);

		saxHandler.setElementHandler(EXUnitElement.TEST, testHandler);
		saxHandler.setElementHandler(EXUnitElement.FAILURE, failureHandler);
		try {
			XMLUtils.parseSAX(report, saxHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}
}
