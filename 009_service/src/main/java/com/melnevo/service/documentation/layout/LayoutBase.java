package com.melnevo.service.documentation.layout;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Base class for layouting objects.
 */
public abstract class LayoutBase {

	/** Return a representation of a newline. */
	public abstract String newLine();

	/** Return a representation of a new paragraph. */
	public abstract String newParagraph();

	/** Returns the given text colorized with the given color. */
	public abstract String colorize(String text, ETrafficLightColor color);

	/** Returns the given text as escaped. */
	public abstract String escape(String text);

	/** Returns a heading with the given text and heading level. */
	public String heading(String text, int level) {
		// Levels start at 1. Zero or negative levels are rejected before reaching the subclass, so
		// makeHeading implementations may assume level is at least 1.
		CCSMAssert.isTrue(level > 0, "Heading level must be greater than 0.");
		// The check sits in this final-style wrapper so that every layout shares the same
		// precondition and subclasses only supply the formatting.
		return makeHeading(text, level);
	}

	/** Returns a represented heading with the given text and heading level. */
	protected abstract String makeHeading(String text, int level);

	/** Returns a representation of the start of a table. */
	public abstract String startTable();

	/** Returns a representation of a table header with the given titles. */
	public abstract String tableHeader(String... titles);

	/**
	 * Returns a representation of a horizontal line in a table with a
	 * specified number of cell dividers.
	 */
	public abstract String tableHorizontalLine(int numberOfCells);

	/** Returns a representation of a table row with the given cells. */
	public abstract String tableRow(String... cells);

	/** Returns a representation of the end of a table. */
	public abstract String endTable();

	/** Returns a representation of the start of a bullet list. */
	public abstract String startBulletList();

	/** Returns a representation of a bullet with the given text. */
	public String makeBullet(String text, int level) {
		// Bullet levels also start at 1. Markdown indents by (level - 1) * 4 spaces, so a level of
		// 0 would ask for a negative fill width.
		CCSMAssert.isTrue(level > 0, "Bullet level must be greater than 0.");
		// Subclasses format the item and may rely on level being at least 1.
		return makeBulletItem(text, level);
	}

	/** Returns a representation of a bullet with the given text. */
	protected abstract String makeBulletItem(String text, int level);

	/** Returns a representation of the end of a bullet list. */
	public abstract String endBulletList();

	/**
	 * Returns the given text modified in a way that it will be displayed in
	 * italic.
	 */
	public abstract String makeItalic(String text);

	/**
	 * Returns the given text modified in a way that it will be displayed in
	 * bold.
	 */
	public abstract String makeBold(String text);

	/**
	 * Returns the plain text version with the current layouts line break rules
	 * applied to it.
	 */
	public abstract String plainText(String text);
}
