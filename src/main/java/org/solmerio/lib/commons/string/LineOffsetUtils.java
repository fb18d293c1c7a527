package org.solmerio.lib.commons.string;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Conversions between offset-based and line-based regions using a {@link LineOffsetConverter}.
 */
public class LineOffsetUtils {

	private LineOffsetUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts the offset region to the region of the 1-based lines that contain its start and end
	 * offset (see {@link LineOffsetConverter#getLine(int)}).
	 */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}
}
