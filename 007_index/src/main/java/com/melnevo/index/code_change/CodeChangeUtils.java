package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.LineOffsetConverter;

public class CodeChangeUtils {

	/**
	 * Filters away {@link ChangeRegion}s that are not after the given baseline
	 * timestamp and converts the rest to {@link LineBasedChangeRegion}s.
	 *
	 * @param baselineTimestamp Time stamp to be used as a baseline when determining
	 *                          whether the region is interesting, or -1 if not used.
	 */
	public static List<LineBasedChangeRegion> filterAndConvertToLineRegions(ChangeRegions changes, String text,
			long baselineTimestamp) {

		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(text);

		List<LineBasedChangeRegion> result = new ArrayList<>();
		for (ChangeRegion change : changes.getRegions()) {
			// -1 turns filtering off; otherwise only regions strictly newer than the baseline are
			// kept, so an equal timestamp is dropped.
			if (baselineTimestamp == -1 || baselineTimestamp < change.getLastChangeTimestamp()) {
				result.add(convertToLineRegion(change, lineOffsetConverter));
			}
		}
		return result;
	}

	/** Converts a character# based region to a line # based region. */
	private static LineBasedChangeRegion convertToLineRegion(ChangeRegion changeRegion,
			LineOffsetConverter lineOffsetConverter) {
		int startLine = lineOffsetConverter.getLine(changeRegion.getStart());
		// Both offsets map to lines of the same text, so the text must be the version the offsets
		// were computed on.
		int endLine = lineOffsetConverter.getLine(changeRegion.getEnd());

		return new LineBasedChangeRegion(startLine, endLine, changeRegion.getLastChangeTimestamp());
	}
}
