package com.melnevo.index.testcoverage;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * This class receives the information about coverable branches and coverable lines for a single file and calculates the
 * amount of coverable branches we are interested in. It does so by removing any coverable branch where neither it nor
 * its counter branch touches a coverable line.
 */
public class BranchCoverageToCoverableLinesAdjuster {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Calculates the amount of coverable branches for the given parsed TokenElement data. In some cases this is less
	 * than just using all coverable branches, as we search for coverable branches based on language semantics, while
	 * the coverable volume is only based on coverable lines.
	 */
	public static int calculateAdjustedCoverableBranchCount(List<CodeBranch> coverableBranches,
															LineCoverageInfo lineCoverageInfo) {
		// Returns the original count when the file has no coverable lines, since nothing is
		// filtered then.
		return filterCoverableBranches(coverableBranches, lineCoverageInfo).size();
	}

	/**
	 * Only leaves those coverable branches that are within the line coverage info (or their counter branches). Returns
	 * those branches as a list.
	 */
	public static List<CodeBranch> filterCoverableBranches(List<CodeBranch> coverableBranches,
														   LineCoverageInfo lineCoverageInfo) {
		CompactLines linesWithCoverage = lineCoverageInfo.getAllCoverableLines();
		// With no coverable lines every branch is kept, so the adjusted count equals the
		// unfiltered count.
		if (linesWithCoverage.isEmpty()) {
			// Without any coverable lines there is nothing to filter against.
			return coverableBranches;
		}
		return CollectionUtils
				.filter(coverableBranches, branch -> isBranchOrCounterBranchCoverable(branch, linesWithCoverage));
	}

	/**
	 * Returns true iff the given branch (unless it is not present) or its counter branch is coverable.
	 */
	private static boolean isBranchOrCounterBranchCoverable(CodeBranch branch, CompactLines linesWithCoverage) {
		// A branch flagged as not present has no line range of its own, so only its counter branch
		// is checked.
		if (branch.isBranchNotPresent()) {
			return isBranchCoverable(branch.getCounterBranch(), linesWithCoverage);
		} else {
			return isBranchCoverable(branch, linesWithCoverage) || isBranchCoverable(branch.getCounterBranch(),
					linesWithCoverage);
		}
	}

	private static boolean isBranchCoverable(CodeBranch branch, CompactLines linesWithCoverage) {
		// A missing counter branch counts as not coverable.
		if (branch == null) {
			return false;
		}
		CCSMAssert.isFalse(branch.isBranchNotPresent(), "Branch must exist");
		// An inverted range is treated as not coverable instead of being passed to containsAny.
		if (branch.getStartLine() > branch.getEndLine()) {
			LOGGER.warn("Encountered branch with start line after end line: " + branch);
			return false;
		}

		// True if any line from start to end inclusive is coverable; e.g. a branch on lines 10 to
		// 12 is kept if only line 11 is coverable.
		return linesWithCoverage.containsAny(branch.getStartLine(), branch.getEndLine());
	}

}
