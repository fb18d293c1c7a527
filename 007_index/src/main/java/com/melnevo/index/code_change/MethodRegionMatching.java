package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the changelist of the {@link MethodMatchRegion}s.
 */
/* package */ class MethodRegionMatching implements Serializable {
	private static final long serialVersionUID = 1L;

	/* package */ final List<MatchRegion> newRegions = new ArrayList<>();

	/* package */ final List<MatchRegion> oldRegions = new ArrayList<>();

	/** Constructor. */
	public MethodRegionMatching() {
		// No initialization necessary for now.
	}

	/**
	 * Removes all matched old and new regions from the respective lists, so that no further comparisons/matches are
	 * made for them.
	 */
	public void removeMatchedRegions() {
		// Called between matching passes, so regions that are already paired are not considered
		// again.
		newRegions.removeIf(MatchRegion::isMatched);
		oldRegions.removeIf(MatchRegion::isMatched);
	}

	@Override
	public String toString() {
		return newRegions.size() + " new regions, " + oldRegions.size() + " old regions";
	}
}
