package org.solmerio.engine.sourcecode.shallowparser.preprocessor.lcov;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

/**
 * Computes the code excluded from coverage for reports created with GCOV: gcovr honors its own markers
 * ({@code GCOVR_EXCL_LINE}, {@code GCOVR_EXCL_START}, {@code GCOVR_EXCL_STOP} and the {@code GCOVR_EXCL_BR_...} branch
 * markers) as well as the LCOV markers (see {@link LcovExclusionFilter}).
 */
public class GcovLcovExclusionFilter extends LcovExclusionFilter {

	/** The tool prefixes of the honored markers. */
	private static final List<String> GCOV_AND_LCOV_PREFIXES = List.of("GCOVR", "LCOV");

	/** Prevents instantiation of this utility class. */
	private GcovLcovExclusionFilter() {
		// only static methods
	}

	/**
	 * Returns the lines excluded by GCOVR and LCOV markers in the comments among the tokens.
	 *
	 * @param includeBranchMarkers
	 *            whether the lines marked by the branch exclusion markers are included
	 */
	public static Set<Integer> computeExcludedLines(List<IToken> tokens, boolean includeBranchMarkers) {
		return computeExcludedLines(tokens, includeBranchMarkers, GCOV_AND_LCOV_PREFIXES);
	}
}
