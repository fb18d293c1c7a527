package org.solmerio.lib.commons.html;

/**
 * HTML elements used with the {@link HTMLWriter}.
 */
public enum EHTMLElement {

	/** Link. */
	A,

	/** Bold text. */
	B,

	/** Document body. */
	BODY,

	/** Line break. */
	BR,

	/** Inline code. */
	CODE,

	/** Division. */
	DIV,

	/** Heading of level 2. */
	H2,

	/** Heading of level 3. */
	H3,

	/** Document root. */
	HTML,

	/** List item. */
	LI,

	/** Paragraph. */
	P,

	/** Preformatted text. */
	PRE,

	/** Inline span. */
	SPAN,

	/** Table. */
	TABLE,

	/** Table data cell. */
	TD,

	/** Table header cell. */
	TH,

	/** Document title. */
	TITLE,

	/** Table row. */
	TR,

	/** Unordered list. */
	UL;

	/** Returns the tag name in lower case, e.g. "td". */
	public String getName() {
		return name().toLowerCase();
	}
}
