package com.melnevo.index.metrics.threshold;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Describes how well a path matches a given path pattern.
 */
/* package */ class PathMatchResult {

	/** If the path matches the threshold path perfectly (i.e. the paths are equal). */
	public static final PathMatchResult PERFECT_MATCH = new PathMatchResult(true, 0);

	/** If the path does not match the threshold path. */
	public static final PathMatchResult NO_MATCH = new PathMatchResult(false, -1);

	/**
	 * Only NO_MATCH has this flag false; PERFECT_MATCH and all partial matches have it true.
	 */
	private final boolean isMatch;

	/**
	 * How many path levels of the leaf of the path are not yet matched. 0 indicates an exact match and -1 that the path
	 * does not match at all.
	 */
	private final int unmatchedPathLevelCount;

	/** Constructor. */
	private PathMatchResult(boolean isMatch, int unmatchedPathLevelCount) {
		this.isMatch = isMatch;
		this.unmatchedPathLevelCount = unmatchedPathLevelCount;
	}

	/** Creates a new partial match with the given number of unmatched levels. */
	public static PathMatchResult partialMatch(int value) {
		// Zero is kept for PERFECT_MATCH and -1 for NO_MATCH, so a partial match must have at
		// least one unmatched level.
		CCSMAssert.isTrue(value > 0, "Value must be > 0");
		return new PathMatchResult(true, value);
	}

	/** Whether the result is a match. */
	public boolean isMatch() {
		return isMatch;
	}

	/**
	 * How many path levels of the leaf of the path are not yet matched. 0 indicates an exact match and -1 that the path
	 * does not match at all.
	 */
	public int getUnmatchedLength() {
		return unmatchedPathLevelCount;
	}

	/** Returns true iff this result is a better match than the other result. */
	public boolean isBetterThan(PathMatchResult other) {
		// The checks compare identity, so they rely on PERFECT_MATCH and NO_MATCH being the shared
		// constants.
		if (this == other) {
			return false;
		} else if (this == PERFECT_MATCH || other == NO_MATCH) {
			return true;
		} else if (this == NO_MATCH || other == PERFECT_MATCH) {
			return false;
		} else {
			// Only partial matches reach this line; fewer unmatched levels means a deeper and so
			// more specific threshold path.
			return unmatchedPathLevelCount < other.unmatchedPathLevelCount;
		}
	}

	@Override
	public int hashCode() {
		// Equality and the hash use only the level count, which is enough to tell the two
		// constants and the partial matches apart.
		return unmatchedPathLevelCount;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PathMatchResult) {
			return unmatchedPathLevelCount == ((PathMatchResult) obj).unmatchedPathLevelCount;
		}
		return false;
	}
}
