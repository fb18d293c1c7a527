package com.melnevo.service.documentation.layout;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Takes an implementation of a layout and provides helper methods for common
 * formatting.
 */
public class Layouter {

	/**
	 * This holds the accumulated output of all append calls. It is not synchronized, so one
	 * Layouter should be used by a single thread.
	 */
	private final StringBuilder layoutedText = new StringBuilder();

	/**
	 * Every formatting decision is delegated to this layout. The Layouter only orders and
	 * concatenates the fragments it returns.
	 */
	protected final LayoutBase layout;

	/** Constructor taking the layout implementation. */
	public Layouter(LayoutBase layout) {
		this.layout = layout;
	}

	/** Clears the current output. */
	public void clear() {
		// Resetting the length reuses the builder's buffer instead of allocating a new one.
		layoutedText.setLength(0);
	}

	/** Returns the layouted text. */
	public String getLayoutedText() {
		return layoutedText.toString();
	}

	/** Returns the given text colorized with the given color. */
	public String colorize(String text, ETrafficLightColor color) {
		// This returns the fragment without appending it, so callers can embed the result in a
		// larger string such as a heading or a table cell.
		return layout.colorize(text, color);
	}

	/** Returns the given text as escaped. */
	public String escape(String text) {
		// Like colorize, this returns the fragment without touching the output. Callers that need
		// escaped text inside other markup use this.
		return layout.escape(text);
	}

	/** Appends plain text to the current output. */
	public void append(String text) {
		// The text goes through the layout's plainText rules, not escape. Markup characters in the
		// text therefore pass through unchanged when the Markdown layout is used.
		layoutedText.append(layout.plainText(text));
	}

	/** Appends a newline. */
	public void appendNewLine() {
		layoutedText.append(layout.newLine());
	}

	/** Appends a new paragraph. */
	public void appendNewParagraph() {
		layoutedText.append(layout.newParagraph());
	}

	/** Appends a heading. */
	public void appendHeading(String text, int level) {
		layoutedText.append(layout.heading(text, level));
	}

	/** Appends the start of a table. */
	public void appendTableStart() {
		layoutedText.append(layout.startTable());
	}

	/** Appends a header in a table. */
	public void appendTableHeader(String... titles) {
		layoutedText.append(layout.tableHeader(titles));
	}

	/**
	 * Appends a horizontal line in a table with a specified number of cell
	 * dividers.
	 */
	public void appendTableHorizontalLine(int numberOfCells) {
		layoutedText.append(layout.tableHorizontalLine(numberOfCells));
	}

	/** Appends a table row. */
	public void appendTableRow(String... cells) {
		layoutedText.append(layout.tableRow(cells));
	}

	/** Appends the end of a table. */
	public void appendTableEnd() {
		layoutedText.append(layout.endTable());
	}

	/** Appends the start of a bullet list. */
	public void appendBulletListStart() {
		layoutedText.append(layout.startBulletList());
	}

	/** Appends a bullet. */
	public void appendBullet(String text, int level) {
		layoutedText.append(layout.makeBullet(text, level));
	}

	/** Appends the end of a bullet list. */
	public void appendBulletListEnd() {
		layoutedText.append(layout.endBulletList());
	}

	/** Appends the given text modified in a way that it will be displayed in italic. */
	public void appendItalic(String text) {
		layoutedText.append(layout.makeItalic(text));
	}

	/** Appends the given text modified in a way that it will be displayed in bold. */
	public void appendBold(String text) {
		layoutedText.append(layout.makeBold(text));
	}

	/** Appends the given text colorized with the given color. */
	public void appendColorized(String text, ETrafficLightColor color) {
		layoutedText.append(layout.colorize(text, color));
	}

	/** Appends the given text as escaped. */
	public void appendEscaped(String text) {
		layoutedText.append(layout.escape(text));
	}

}
