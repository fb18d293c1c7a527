package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Color;
import java.awt.Rectangle;

/** The layout data of a block: position, orientation, colors and font. */
public class BlockLayoutData {

	/** The position and size of the block. */
	private final Rectangle position;

	/** The orientation. */
	private final EOrientation orientation;

	/** The foreground color. */
	private final Color foregroundColor;

	/** The background color. */
	private final Color backgroundColor;

	/** The font of the block name. */
	private final FontData font;

	/** Constructor. */
	public BlockLayoutData(Rectangle position, EOrientation orientation, Color foregroundColor, Color backgroundColor,
			FontData font) {
		this.position = position;
		this.orientation = orientation;
		this.foregroundColor = foregroundColor;
		this.backgroundColor = backgroundColor;
		this.font = font;
	}

	/** Returns the position and size of the block. */
	public Rectangle getPosition() {
		return position;
	}

	/** Returns the orientation. */
	public EOrientation getOrientation() {
		return orientation;
	}

	/** Returns the foreground color. */
	public Color getForegroundColor() {
		return foregroundColor;
	}

	/** Returns the background color. */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/** Returns the font of the block name. */
	public FontData getFont() {
		return font;
	}
}
