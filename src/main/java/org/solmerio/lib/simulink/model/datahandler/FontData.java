package org.solmerio.lib.simulink.model.datahandler;

import java.awt.Font;

/** The font of a block, line, annotation or Stateflow label. */
public class FontData {

	/** The font name. */
	private final String name;

	/** The font size in points. */
	private final int size;

	/** Whether the font is bold. */
	private final boolean bold;

	/** Whether the font is italic. */
	private final boolean italic;

	/** Constructor. */
	public FontData(String name, int size, boolean bold, boolean italic) {
		this.name = name;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
	}

	/** Returns the font name. */
	public String getName() {
		return name;
	}

	/** Returns the font size in points. */
	public int getSize() {
		return size;
	}

	/** Returns whether the font is bold. */
	public boolean isBold() {
		return bold;
	}

	/** Returns whether the font is italic. */
	public boolean isItalic() {
		return italic;
	}

	/** Returns the font as AWT font (for measuring text). */
	public Font getAwtFont() {
		int style = Font.PLAIN;
		if (bold) {
			style |= Font.BOLD;
		}
		if (italic) {
			style |= Font.ITALIC;
		}
		return new Font(name, style, size);
	}
}
