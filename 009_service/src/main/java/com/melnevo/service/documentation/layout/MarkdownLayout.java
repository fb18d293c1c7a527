/*
 * Renders the abstract layout operations as Markdown text, with colour as an inline HTML span.
 * Tables and bullet lists need no opening or closing markup here, so their start and end methods
 * return empty strings. A table is built from a header line, a horizontal-line row and body rows,
 * each ending in a hard line break. Plain text passes through unchanged.
 */
package com.melnevo.service.documentation.layout;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Layouting as markdown.
 */
public class MarkdownLayout extends LayoutBase {

	/** Character to mark heading. */
	private static final char MARKDOWN_HEADING = '#';

	/** String to mark a bullet. */
	private static final String MARKDOWN_BULLET = "*";

	/** The table horizontal line separator. */
	private static final String MARKDOWN_TABLE_HORIZONTAL_LINE = "---";

	/** Delimiter between columns. */
	private static final String MARKDOWN_COLUMN_SEPARATOR = "|";

	/** Markdown hard line break. */
	private static final String MARKDOWN_NEWLINE = "  \n";

	/** Markdown paragraph break. */
	private static final String MARKDOWN_NEW_PARAGRAPH = "\n\n";

	private static final String MARKDOWN_ITALIC = "*";

	private static final String MARKDOWN_BOLD = "**";

	@Override
	public String newLine() {
		// Two trailing spaces before the newline make Markdown force a line break inside the same
		// paragraph.
		return MARKDOWN_NEWLINE;
	}

	@Override
	public String newParagraph() {
		return MARKDOWN_NEW_PARAGRAPH;
	}

	@Override
	public String colorize(String text, ETrafficLightColor color) {
		// Uses the colour's hex value as a CSS background, so colour only shows where the Markdown
		// renderer keeps inline HTML.
		return "<span style=\"background-color:" + color.getHexValue() + "\">"
				+ text + "</span>";
	}

	@Override
	public String escape(String text) {
		// The replacement "\\\\$1" becomes a single literal backslash followed by captured group
		// 1, so each matched control character gets a backslash before it.
		return text.replaceAll(
				"(\\|`|\\*|\\{|\\}|\\[|\\]|\\(|\\)|#|\\+|-|\\.|!|_)", "\\\\$1");
	}

	@Override
	protected String makeHeading(String text, int level) {
		// The heading level sets how many '#' marks are used, so level 2 gives "## text". The base
		// heading() has already rejected levels below 1.
		return StringUtils.fillString(level, MARKDOWN_HEADING) + " " + text;
	}

	@Override
	public String startTable() {
		return "";
	}

	@Override
	public String tableHeader(String... titles) {
		// Titles are joined by "|" with no leading or trailing pipe, so ("A", "B") gives "A|B"
		// plus the hard break.
		return StringUtils.concat((Object[]) titles,
				MARKDOWN_COLUMN_SEPARATOR) + MARKDOWN_NEWLINE;
	}

	@Override
	public String tableHorizontalLine(int numberOfCells) {
		// Three cells give "---|---|---". The count should match the header's column count so
		// Markdown sees this row as the separator. A negative count makes nCopies throw
		// IllegalArgumentException.
		List<String> list = Collections.nCopies(numberOfCells,
				MARKDOWN_TABLE_HORIZONTAL_LINE);
		return StringUtils.concat(list, MARKDOWN_COLUMN_SEPARATOR)
				+ MARKDOWN_NEWLINE;
	}

	@Override
	public String tableRow(String... cells) {
		return StringUtils.concat((Object[]) cells, MARKDOWN_COLUMN_SEPARATOR)
				+ MARKDOWN_NEWLINE;
	}

	@Override
	public String endTable() {
		return "";
	}

	@Override
	public String startBulletList() {
		return "";
	}

	@Override
	protected String makeBulletItem(String text, int level) {
		// Each level past the first adds four spaces of indent: level 1 has none, level 3 has
		// eight.
		return StringUtils.fillString((level - 1) * 4, ' ')
				+ MARKDOWN_BULLET + " " + text;
	}

	@Override
	public String endBulletList() {
		return "";
	}

	@Override
	public String makeItalic(String text) {
		return MARKDOWN_ITALIC + text + MARKDOWN_ITALIC;
	}

	@Override
	public String makeBold(String text) {
		return MARKDOWN_BOLD + text + MARKDOWN_BOLD;
	}

	@Override
	public String plainText(String text) {
		// Returns the text unchanged, so Layouter.append writes it without escaping or line-break
		// changes.
		return text;
	}

}
