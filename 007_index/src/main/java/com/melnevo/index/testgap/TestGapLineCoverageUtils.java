package com.melnevo.index.testgap;

import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Util class which creates {@link LineCoverageInfo} from method information.
 */
public class TestGapLineCoverageUtils {

	/**
	 * Creates a {@link LineCoverageInfo} from a {@link TokenElementInfo} and initializes it with method information
	 * from {@link MethodLocation}.
	 *
	 * @param element         The token element to create {@link LineCoverageInfo} for.
	 * @param timestamp       The timestamp to init {@link LineCoverageInfo}.
	 * @param methodLocations List of {@link MethodLocation} of a uniform path to initialize {@link LineCoverageInfo}.
	 */
	public static LineCoverageInfo createLineCoverageInfo(TokenElementInfo element, long timestamp, List<MethodLocation> methodLocations) {
		// The same timestamp is passed for both time values.
		LineCoverageInfo info = new LineCoverageInfo(timestamp, timestamp, true);
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		appendToLineCoverageInfo(converter, methodLocations, info);
		return info;
	}

	/**
	 * Init {@link LineCoverageInfo} with method locations. Each method location is added as partially covered range
	 * from the line of its start offset to the line of its end offset.
	 *
	 * @param converter       for computing offsets to line numbers
	 * @param methodLocations List of methodLocations
	 * @param info            {@link LineCoverageInfo} to initialize
	 */
	public static void appendToLineCoverageInfo(LineOffsetConverter converter, List<MethodLocation> methodLocations, LineCoverageInfo info) {
		// Ranges are added to info as they are, so an empty list leaves info unchanged.
		for (MethodLocation methodLocation : methodLocations) {
			OffsetBasedRegion offsetBasedRegion = methodLocation.getRegion();
			// Offsets are turned into lines using the element's text. Each method's span is marked
			// only as partially covered, because offsets alone do not show which lines actually
			// ran.
			int startLine = converter.getLine(offsetBasedRegion.getStart());
			int endLine = converter.getLine(offsetBasedRegion.getEnd());

			info.addRangeCoverage(startLine, endLine, ELineCoverage.PARTIALLY_COVERED);
		}
	}
}
