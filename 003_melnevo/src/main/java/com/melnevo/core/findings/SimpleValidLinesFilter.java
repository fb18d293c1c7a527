package com.melnevo.core.findings;

import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Simple {@link ILineAdjuster} that filters lines based on whether they are valid within the file.
 */
public class SimpleValidLinesFilter implements ILineAdjuster {

	private final int totalLineCount;

	/**
	 * Creates a new filter.
	 *
	 * @param totalLineCount Total number of lines in the file.
	 */
	public SimpleValidLinesFilter(int totalLineCount) {
		this.totalLineCount = totalLineCount;
	}

	/** Returns whether a line is valid within the file. */
	public boolean isValidLine(int line) {
		// Lines are 1-based; 0, negatives and lines past the end are invalid.
		return line > 0 && line <= totalLineCount;
	}

	@Override
	public LineBasedRegion adjustLine(int line, Set<Integer> invalidLines) {
		if (!isValidLine(line)) {
			// Invalid lines are collected in the caller's set and get null as their region.
			invalidLines.add(line);
			return null;
		}
		return new LineBasedRegion(line, line);
	}

	@Override
	public int getOriginalLineCount() {
		return totalLineCount;
	}

	@Override
	public ElementLocation adjustLocation(ElementLocation location) {
		// Only a text region ending after the last line is dropped; other location types pass
		// unchanged.
		if (location instanceof TextRegionLocation textRegionLocation
			&& textRegionLocation.getRawEndLine() > totalLineCount) {
			return null;
		}

		return location;
	}
}
