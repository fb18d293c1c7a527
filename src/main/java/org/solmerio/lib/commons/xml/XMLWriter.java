package org.solmerio.lib.commons.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.text.StringEscapeUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Writes XML documents whose element and attribute names are given by enums. Attributes are
 * added to the most recently opened element as long as no content has been added to it. The
 * output is UTF-8 encoded and indented with tabs.
 *
 * @param <E>
 *            the enum of the elements.
 * @param <A>
 *            the enum of the attributes.
 */
public class XMLWriter<E extends Enum<E>, A extends Enum<A>> {

	/** The output. */
	private final PrintWriter writer;

	/** Resolves the XML names of elements and attributes. */
	private final LowercaseResolver<E, A> resolver;

	/** The currently open elements, innermost first. */
	private final Deque<E> openElements = new ArrayDeque<>();

	/** Whether the start tag of the innermost element is not yet closed (so attributes may follow). */
	private boolean startTagOpen = false;

	/** Whether the last content written was text (which must not be followed by indentation). */
	private boolean lastWasText = false;

	/** Whether anything has been written. */
	private boolean hasContent = false;

	/** Constructor. */
	public XMLWriter(OutputStream outputStream, LowercaseResolver<E, A> resolver) {
		this.writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
		this.resolver = resolver;
	}

	/** Writes the XML declaration with the given version and encoding name. */
	public void addHeader(String version, Charset charset) {
		writer.print("<?xml version=\"" + version + "\" encoding=\"" + charset.name() + "\"?>");
		hasContent = true;
	}

	/** Opens the given element. */
	public void openElement(E element) {
		closeStartTag();
		writeIndentation();
		writer.print("<" + resolver.resolveElementName(element));
		openElements.push(element);
		startTagOpen = true;
	}

	/** Adds an attribute with the string value of the given value to the element opened last. */
	public void addAttribute(A attribute, Object value) {
		CCSMAssert.isTrue(startTagOpen, "Attributes must be added directly after opening an element");
		writer.print(" " + resolver.resolveAttributeName(attribute) + "=\""
				+ StringEscapeUtils.escapeXml10(String.valueOf(value)) + "\"");
	}

	/**
	 * Writes an element without content. The attributes are given as alternating attribute and
	 * value pairs.
	 */
	public void addClosedElement(E element, Object... attributesAndValues) {
		CCSMAssert.isTrue(attributesAndValues.length % 2 == 0, "Attributes and values must be given in pairs");
		openElement(element);
		for (int i = 0; i < attributesAndValues.length; i += 2) {
			addAttribute(resolver.getAttributeClass().cast(attributesAndValues[i]), attributesAndValues[i + 1]);
		}
		closeElement(element);
	}

	/** Adds (escaped) text to the current element. */
	public void addText(String text) {
		closeStartTag();
		writer.print(StringEscapeUtils.escapeXml10(text));
		lastWasText = true;
	}

	/** Writes a comment with the given text. */
	public void addComment(String text) {
		closeStartTag();
		writeIndentation();
		writer.print("<!--" + text + "-->");
	}

	/** Closes the given element, which must be the element opened last. */
	public void closeElement(E element) {
		E openElement = openElements.pop();
		CCSMAssert.isTrue(openElement == element,
				() -> "Closing element " + element + " but the open element is " + openElement);
		if (startTagOpen) {
			writer.print("/>");
			startTagOpen = false;
		} else {
			writeIndentation();
			writer.print("</" + resolver.resolveElementName(element) + ">");
		}
		lastWasText = false;
	}

	/** Closes the underlying stream. */
	public void close() {
		writer.close();
		if (writer.checkError()) {
			throw new UncheckedIOException(new IOException("Writing the XML document failed"));
		}
	}

	/** Closes a pending start tag. */
	private void closeStartTag() {
		if (startTagOpen) {
			writer.print(">");
			startTagOpen = false;
		}
	}

	/** Starts a new line indented by the current nesting depth, unless text was written last. */
	private void writeIndentation() {
		if (hasContent && !lastWasText) {
			writer.println();
			writer.print("\t".repeat(openElements.size()));
		}
		hasContent = true;
	}
}
