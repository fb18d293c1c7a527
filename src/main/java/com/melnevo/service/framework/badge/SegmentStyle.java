package com.melnevo.service.framework.badge;

/**
 * The colors of one segment of a badge built by {@link BadgeBuilder}: its background and its text color. The text is
 * white on dark backgrounds and dark on light ones.
 *
 * @param backgroundColor
 *            the background color, any SVG color (e.g. {@code #f542cb} or {@code green}).
 * @param textColor
 *            the text color.
 */
public record SegmentStyle(String backgroundColor, String textColor) {

	/** The style of the title segment that starts most badges: white on dark gray. */
	public static final SegmentStyle TITLE = new SegmentStyle("#555", "#fff");

	/** Text color on dark backgrounds. */
	private static final String LIGHT_TEXT = "#fff";

	/** Text color on light backgrounds. */
	private static final String DARK_TEXT = "#333";

	/** Relative luminance (0 to 1) above which a background counts as light. */
	private static final double LIGHT_BACKGROUND_LUMINANCE = 0.6;

	/**
	 * Returns the style with the given background color and the text color that reads well on it (for backgrounds
	 * that are no hex color, white).
	 */
	public static SegmentStyle of(String backgroundColor) {
		String textColor = LIGHT_TEXT;
		if (isHexColor(backgroundColor) && luminance(backgroundColor) > LIGHT_BACKGROUND_LUMINANCE) {
			textColor = DARK_TEXT;
		}
		return new SegmentStyle(backgroundColor, textColor);
	}

	/** Returns whether the color has the form {@code #rgb} or {@code #rrggbb}. */
	private static boolean isHexColor(String color) {
		return color.matches("#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})");
	}

	/** Returns the perceived luminance (0 to 1) of a hex color. */
	private static double luminance(String hexColor) {
		String digits = hexColor.substring(1);
		if (digits.length() == 3) {
			digits = digits.replaceAll("(.)", "$1$1");
		}
		int rgb = Integer.parseInt(digits, 16);
		int red = (rgb >> 16) & 0xff;
		int green = (rgb >> 8) & 0xff;
		int blue = rgb & 0xff;
		return (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
	}
}
