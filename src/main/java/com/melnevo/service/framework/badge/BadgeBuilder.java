package com.melnevo.service.framework.badge;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.jspecify.annotations.Nullable;

/**
 * Builds the SVG source of a badge made of text segments laid out from left to right, each with its own colors and
 * tooltip, e.g. {@code new BadgeBuilder().textSegment("findings").style(SegmentStyle.TITLE).append()
 * .textSegment("12").style(SegmentStyle.of("#e05d44")).append().toSvg()}.
 */
public class BadgeBuilder {

	/** Height of a badge in pixels. */
	private static final int BADGE_HEIGHT = 20;

	/** Horizontal space in pixels on each side of a segment's text. */
	private static final int HORIZONTAL_PADDING = 6;

	/** Baseline of the text in pixels from the top. */
	private static final int TEXT_BASELINE = 14;

	/** The segments appended so far. */
	private final List<Segment> segments = new ArrayList<>();

	/** Starts a new segment with the given text; {@link SegmentBuilder#append()} adds it to the badge. */
	public SegmentBuilder textSegment(String text) {
		return new SegmentBuilder(text);
	}

	/** Returns the SVG source of the badge. */
	public String toSvg() {
		List<Integer> widths = new ArrayList<>();
		int totalWidth = 0;
		for (Segment segment : segments) {
			int width = (int) Math.ceil(SvgUtils.computeTextWidth(segment.text)) + 2 * HORIZONTAL_PADDING;
			widths.add(width);
			totalWidth += width;
		}
		StringBuilder svg = new StringBuilder();
		svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(totalWidth).append("\" height=\"")
				.append(BADGE_HEIGHT).append("\">");
		svg.append("<clipPath id=\"r\"><rect width=\"").append(totalWidth).append("\" height=\"").append(BADGE_HEIGHT)
				.append("\" rx=\"3\" fill=\"#fff\"/></clipPath><g clip-path=\"url(#r)\">");
		int x = 0;
		for (int i = 0; i < segments.size(); i++) {
			Segment segment = segments.get(i);
			int width = widths.get(i);
			svg.append("<g>");
			if (segment.tooltip != null) {
				svg.append("<title>").append(escape(segment.tooltip)).append("</title>");
			}
			svg.append("<rect x=\"").append(x).append("\" width=\"").append(width).append("\" height=\"")
					.append(BADGE_HEIGHT).append("\" fill=\"").append(escape(segment.style.backgroundColor()))
					.append("\"/>");
			svg.append("<text x=\"").append(x + width / 2.0).append("\" y=\"").append(TEXT_BASELINE)
					.append("\" fill=\"").append(escape(segment.style.textColor()))
					.append("\" text-anchor=\"middle\" font-family=\"Verdana,Geneva,DejaVu Sans,sans-serif\" "
							+ "font-size=\"11\">")
					.append(escape(segment.text)).append("</text></g>");
			x += width;
		}
		svg.append("</g></svg>");
		return svg.toString();
	}

	/** Escapes text for SVG (XML) content and attribute values. */
	private static String escape(String text) {
		return StringEscapeUtils.escapeXml11(text);
	}

	/** One segment of the badge. */
	private record Segment(String text, SegmentStyle style, @Nullable String tooltip) {
	}

	/** Builds one segment; the title style and no tooltip unless set. */
	public class SegmentBuilder {

		/** The text of the segment. */
		private final String text;

		/** The colors of the segment. */
		private SegmentStyle style = SegmentStyle.TITLE;

		/** The tooltip of the segment; <code>null</code> for none. */
		private @Nullable String tooltip;

		private SegmentBuilder(String text) {
			this.text = text;
		}

		/** Sets the colors of the segment. */
		public SegmentBuilder style(SegmentStyle style) {
			this.style = style;
			return this;
		}

		/** Sets the tooltip of the segment. */
		public SegmentBuilder tooltip(@Nullable String tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		/** Adds the segment to the badge and returns the badge's builder. */
		public BadgeBuilder append() {
			segments.add(new Segment(text, style, tooltip));
			return BadgeBuilder.this;
		}
	}
}
