package org.solmerio.engine.dotnet.fxcop;

import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an FxCop XML report (<code>FxCopReport</code>) and hands every issue of every message to a consumer.
 * <p>
 * Messages stand under modules, namespaces, types, members and accessors. Each issue is reported with its source
 * location (<code>Path</code>, <code>File</code>, <code>Line</code> of the <code>Issue</code> element, empty or 0 if
 * the report has none) and with the full name of the type it belongs to (namespace and type name), so that issues
 * without a source location can be placed through their type. The rule of a message (its <code>CheckId</code>, e.g.
 * <code>CA1801</code>) is mapped to the Melnevo rule through the check mappings, whose tool IDs contain the check ID
 * (e.g. <code>ReviewUnusedParameters (CA1801)</code>); a check ID that no mapping contains is used as it is.
 */
public class FxCopReportReader {

	/** Consumer of the issues of an FxCop report. */
	@FunctionalInterface
	public interface IFxCopFindingConsumer {

		/**
		 * Called for each issue.
		 *
		 * @param message
		 *            the text of the issue
		 * @param path
		 *            the directory of the source file, or empty
		 * @param file
		 *            the name of the source file, or empty
		 * @param ruleId
		 *            the Melnevo rule (tool ID of the check mapping)
		 * @param type
		 *            the full name of the type the issue belongs to, or the namespace or empty for issues above type
		 *            level
		 * @param lineNumber
		 *            the line of the issue, or 0
		 * @param checkId
		 *            the FxCop check ID, e.g. <code>CA1801</code>
		 * @param checkName
		 *            the FxCop rule name (type name of the rule), e.g. <code>ReviewUnusedParameters</code>
		 */
		void accept(String message, String path, String file, String ruleId, String type, int lineNumber,
				String checkId, String checkName);
	}

	private final IFxCopFindingConsumer consumer;

	private final Map<String, CheckMapping> checkMappings;

	/** Constructor. */
	public FxCopReportReader(IFxCopFindingConsumer consumer, Map<String, CheckMapping> checkMappings) {
		this.consumer = consumer;
		this.checkMappings = checkMappings;
	}

	/** Reads the given report. */
	public void loadReport(String report) throws SolmeRioException {
		try {
			XMLUtils.parseSAX(report, new ReportHandler());
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new SolmeRioException("Invalid FxCop report: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the tool ID of the check mapping that contains the given check ID, or the check ID itself (the rule
	 * name, if the message has no check ID).
	 */
	private String determineRuleId(String checkId, String checkName) {
		if (checkId.isEmpty()) {
			return checkName;
		}
		for (String toolId : checkMappings.keySet()) {
			if (toolId.contains(checkId)) {
				return toolId;
			}
		}
		return checkId;
	}

	/** Streams through the report, keeping track of the enclosing namespace, type, message and issue. */
	private class ReportHandler extends DefaultHandler {

		/** Names of the enclosing namespaces (innermost on top). */
		private final Deque<String> namespaces = new ArrayDeque<>();

		/** Names of the enclosing types (innermost on top). */
		private final Deque<String> types = new ArrayDeque<>();

		private String checkId;

		private String checkName;

		private Attributes issueAttributes;

		private final StringBuilder issueText = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "Namespace" -> namespaces.push(attribute(attributes, "Name"));
			case "Type" -> types.push(attribute(attributes, "Name"));
			case "Message" -> {
				checkId = attribute(attributes, "CheckId");
				checkName = attribute(attributes, "TypeName");
			}
			case "Issue" -> {
				issueAttributes = new AttributesImpl(attributes);
				issueText.setLength(0);
			}
			default -> {
				// other elements only structure the report
			}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (issueAttributes != null) {
				issueText.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			switch (qName) {
			case "Namespace" -> namespaces.pop();
			case "Type" -> types.pop();
			case "Issue" -> {
				reportIssue();
				issueAttributes = null;
			}
			default -> {
				// other elements only structure the report
			}
			}
		}

		private void reportIssue() {
			String line = attribute(issueAttributes, "Line");
			int lineNumber = line.isEmpty() ? 0 : Integer.parseInt(line);
			consumer.accept(issueText.toString().trim(), attribute(issueAttributes, "Path"),
					attribute(issueAttributes, "File"), determineRuleId(checkId, checkName), getTypeName(), lineNumber,
					checkId, checkName);
		}

		/** Returns the full name of the enclosing type, or the enclosing namespace if there is no type. */
		private String getTypeName() {
			String namespace = namespaces.isEmpty() ? "" : namespaces.peek();
			if (types.isEmpty()) {
				return namespace;
			}
			if (namespace.isEmpty()) {
				return types.peek();
			}
			return namespace + "." + types.peek();
		}
	}

	/** Returns the value of the attribute, or empty if it is not set. */
	private static String attribute(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value == null) {
			return "";
		}
		return value;
	}
}
