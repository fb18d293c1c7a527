package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Color;
import java.awt.Point;

/** The layout data of a label: text, position of its upper left corner, font and color. */
public class LabelLayoutData {

	/** The text. */
	private final String text;

	/** The position of the upper left corner. */
	private final Point position;

	/** The font. */
	private final FontData font;

	/** The color. */
	private final Color color;

	/** Constructor. */
	public LabelLayoutData(String text, Point position, FontData font, Color color) {
		this.text = text;
		this.position = position;
		this.font = font;
		this.color = color;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Returns the position of the upper left corner. */
	public Point getPosition() {
		return position;
	}

	/** Returns the font. */
	public FontData getFont() {
		return font;
	}

	/** Returns the color. */
	public Color getColor() {
		return color;
	}
}
