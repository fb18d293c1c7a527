package com.melnevo.service.framework.badge;

import java.awt.Font;
import java.awt.font.FontRenderContext;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for laying out text in SVG badges.
 */
public class SvgUtils {

	/** The font that badge texts are rendered with. */
	private static final Font BADGE_FONT = new Font("Verdana", Font.PLAIN, 11);

	/** Anti-aliased, fractional metrics context matching the rendering of SVG text in browsers. */
	private static final FontRenderContext FONT_RENDER_CONTEXT = new FontRenderContext(null, true, true);

	private SvgUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the width in pixels that the given text takes up when rendered in the badge font.
	 */
	public static double computeTextWidth(String text) {
		return BADGE_FONT.getStringBounds(text, FONT_RENDER_CONTEXT).getWidth();
	}
}
