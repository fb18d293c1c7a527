package org.solmerio.lib.commons.html;

import java.io.PrintWriter;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Writes HTML to a {@link PrintWriter}. Text is escaped, attributes are given as alternating
 * {@link EHTMLAttribute} and value arguments. Unless line breaks are suppressed, a line break is
 * written after each tag that opens or closes an element.
 */
public class HTMLWriter {

	/** The standard document type declaration written by {@link #addStdHeader()}. */
	private static final String STANDARD_DOCTYPE = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
			+ "\"http://www.w3.org/TR/html4/loose.dtd\">";

	/** The HTML5 document type declaration. */
	private static final String HTML5_DOCTYPE = "<!DOCTYPE html>";

	/** The writer the HTML is written to. */
	private final PrintWriter writer;

	/** Whether line breaks after tags are suppressed. */
	private boolean suppressLineBreaks = false;

	/** Constructor. */
	public HTMLWriter(PrintWriter writer) {
		this.writer = writer;
	}

	/** Sets whether the line breaks after tags are suppressed (then only {@link #addRawNewLine()} breaks lines). */
	public void setSuppressLineBreaks(boolean suppressLineBreaks) {
		this.suppressLineBreaks = suppressLineBreaks;
	}

	/** Writes the standard (HTML 4.01 transitional) document type declaration. */
	public void addStdHeader() {
		writer.print(STANDARD_DOCTYPE);
		lineBreak();
	}

	/** Writes the HTML5 document type declaration. */
	public void addHTML5Doctype() {
		writer.print(HTML5_DOCTYPE);
		lineBreak();
	}

	/**
	 * Writes the opening tag of the element.
	 *
	 * @param attributes
	 *            alternating {@link EHTMLAttribute}s and their values (converted with
	 *            {@link String#valueOf(Object)} and escaped).
	 */
	public void openElement(EHTMLElement element, Object... attributes) {
		writer.print("<" + element.getName() + formatAttributes(attributes) + ">");
		lineBreak();
	}

	/** Writes the closing tag of the element. */
	public void closeElement(EHTMLElement element) {
		writer.print("</" + element.getName() + ">");
		lineBreak();
	}

	/** Writes the element as empty element, e.g. "&lt;br/&gt;". See {@link #openElement(EHTMLElement, Object...)} for the attributes. */
	public void addClosedElement(EHTMLElement element, Object... attributes) {
		writer.print("<" + element.getName() + formatAttributes(attributes) + "/>");
		lineBreak();
	}

	/**
	 * Writes the element with the (escaped) text as content. See
	 * {@link #openElement(EHTMLElement, Object...)} for the attributes.
	 */
	public void addClosedTextElement(EHTMLElement element, String text, Object... attributes) {
		writer.print("<" + element.getName() + formatAttributes(attributes) + ">" + escape(text) + "</"
				+ element.getName() + ">");
		lineBreak();
	}

	/** Writes the text, escaping HTML special characters. */
	public void addText(String text) {
		writer.print(escape(text));
	}

	/** Writes the string as it is, without escaping. */
	public void addRawString(String string) {
		writer.print(string);
	}

	/** Writes a line break, regardless of {@link #setSuppressLineBreaks(boolean)}. */
	public void addRawNewLine() {
		writer.print('\n');
	}

	/** Flushes and closes the underlying writer. */
	public void close() {
		writer.close();
	}

	private void lineBreak() {
		if (!suppressLineBreaks) {
			writer.print('\n');
		}
	}

	/** Formats alternating attribute/value arguments as " name=\"value\"" sequence. */
	private static String formatAttributes(Object... attributes) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < attributes.length; i += 2) {
			EHTMLAttribute attribute = (EHTMLAttribute) attributes[i];
			result.append(' ').append(attribute.getName()).append("=\"")
					.append(escape(String.valueOf(attributes[i + 1]))).append('"');
		}
		return result.toString();
	}

	private static String escape(String text) {
		return StringEscapeUtils.escapeHtml4(text);
	}
}
