package com.melnevo.index.findings.sonarlint;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps line numbers between original source and expanded source for module import expansion. Tracks cumulative offsets
 * to calculate accurate source line numbers.
 */
public class ModuleImportLineMapping {

	/** Maps original line number to number of additional lines created by expansion. */
	private final Map<Integer, Integer> lineOffsets = new HashMap<>();

	/**
	 * Information about an original source line and whether it's within an expanded section.
	 */
	private record OriginalLineInfo(int originalLine, boolean inExpansion) {}

	/**
	 * Records a mapping from original to expanded line numbers.
	 *
	 * @param originalLine the line in the original source where the expansion occurred
	 * @param linesAdded how many additional lines were created (e.g., 7 imports = 6 additional lines)
	 */
	public void addMapping(int originalLine, int linesAdded) {
		// A second mapping for the same original line replaces the first.
		lineOffsets.put(originalLine, linesAdded);
	}

	/**
	 * Internal helper that finds the original line and whether it's in an expanded section. Handles the common logic for
	 * both public methods.
	 *
	 * @param transformedLine 1-indexed line number in transformed source
	 * @return structured info about the original line and whether it's in an expanded section
	 */
	private OriginalLineInfo findOriginalLineInfo(int transformedLine) {
		int cumulativeOffset = 0;
		// Sorted by original line so offsets add up in source order; rebuilt on every lookup.
		TreeMap<Integer, Integer> sortedOffsets = new TreeMap<>(lineOffsets);

		for (Map.Entry<Integer, Integer> entry : sortedOffsets.entrySet()) {
			int originalLine = entry.getKey();
			// Example: imports at lines 3 (+6) and 10 (+2). Transformed lines 3..9 belong to line
			// 3; transformed 16..18 belong to line 10; transformed 20 maps to 20-8=12.
			int transformedLineStart = originalLine + cumulativeOffset;

			if (transformedLine < transformedLineStart) {
				// Before this expansion
				return new OriginalLineInfo(transformedLine - cumulativeOffset, false);
			}

			int linesAdded = entry.getValue();
			int transformedLineEnd = transformedLineStart + linesAdded;

			// Lines inside an expansion all map to the directive line, so the exact import line
			// cannot be recovered.
			if (transformedLine <= transformedLineEnd) {
				// Within this expansion
				return new OriginalLineInfo(originalLine, true);
			}

			cumulativeOffset += linesAdded;
		}

		// After all expansions
		return new OriginalLineInfo(transformedLine - cumulativeOffset, false);
	}

	/**
	 * Converts a line number from transformed source back to its original source line. Used to remap SonarLint issue line
	 * numbers back to the original source code.
	 *
	 * @param transformedLine 1-indexed line number in expanded source
	 * @return 1-indexed line number in original source
	 */
	public int toOriginalLine(int transformedLine) {
		return findOriginalLineInfo(transformedLine).originalLine();
	}

	/**
	 * Checks if a line number from SonarLint falls within an expanded import section. Used to filter out issues in
	 * generated/expanded code that cannot be remapped accurately.
	 *
	 * <p>
	 * When an import is expanded, the transformed source buffer contains multiple lines for one original line. We can map
	 * the returned "faulty" line back to the original buffer. This means that any issue which is found in this range will
	 * have a faulty line and thus we should suppress the issue, because it is an issue in generated code.
	 * </p>
	 *
	 * @param transformedLine 1-indexed line number in expanded source
	 * @return true if this line is within an expanded section (from an import module directive)
	 */
	public boolean isLineInExpandedSection(int transformedLine) {
		return findOriginalLineInfo(transformedLine).inExpansion();
	}

	/**
	 * Checks if any transformations were performed during module import expansion.
	 *
	 * @return true if at least one module import was expanded (lineOffsets is non-empty)
	 */
	public boolean hasTransformations() {
		return !lineOffsets.isEmpty();
	}
}
