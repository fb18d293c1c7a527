package org.solmerio.engine.commons.findings.location;

import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utility methods for creating {@link TextRegionLocation}s. */
public class TextRegionLocationUtils {

	private TextRegionLocationUtils() {
		// utility class
	}

	/**
	 * Creates a location for a region given by offsets in the filtered content of an element (both inclusive). The
	 * offsets are mapped to the raw content with the offset transformer, and the raw lines are computed with the line
	 * offset converter of the raw content.
	 */
	public static TextRegionLocation createTextRegionLocationForFilteredOffsets(String uniformPath,
			int filteredStartOffset, int filteredEndOffset, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) {
		int rawStartOffset = offsetTransformer.getUnfilteredOffset(filteredStartOffset);
		int rawEndOffset = offsetTransformer.getUnfilteredOffset(filteredEndOffset);
		return new TextRegionLocation(uniformPath, rawStartOffset, rawEndOffset,
				rawLineOffsetConverter.getLine(rawStartOffset), rawLineOffsetConverter.getLine(rawEndOffset));
	}
}
