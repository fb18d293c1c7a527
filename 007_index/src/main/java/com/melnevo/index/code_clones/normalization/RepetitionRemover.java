package com.melnevo.index.code_clones.normalization;

import com.melnevo.index.code_clones.core.SentinelUnit;
import com.melnevo.index.code_clones.core.Unit;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.region.RegionSet;

/**
 * Adapts the normalized tokens to remove all detected regions that are repetitive.
 */
public class RepetitionRemover {

	/**
	 * The detector will search for regions with a granularity between <code>min</code> and
	 * <code>max</code> tokens.
	 */
	private final static RepetitionDetector REPETITION_DETECTOR = new RepetitionDetector(2, 20);

	/**
	 * Returns the normalized statements from those removed that were detected
	 * as repetitive.  The indices in the elements are changed to be
	 * sequential.
	 */
	public static List<Unit> removeRepetitions(List<Unit> normalizedStatements) {
		// The detector is built to look for regions between 2 and 20 tokens long, as set by its
		// constructor arguments.
		RegionSet removedRegionsCompact = REPETITION_DETECTOR.detectRepetitions(normalizedStatements);

		// A null or empty result hands back the input list itself, so in that case no indices are
		// renumbered.
		if (removedRegionsCompact == null || removedRegionsCompact.isEmpty()) {
			return normalizedStatements;
		}

		return applyRemovals(normalizedStatements, removedRegionsCompact.createCompact());
	}

	/**
	 * Each maximal run of removed indices is collapsed into one SentinelUnit placed where the run
	 * starts, and units outside runs are kept in order. For example, with 6 units and indices 2 to
	 * 4 removed, the result is u0, u1, sentinel, u5.
	 */
	private static List<Unit> applyRemovals(List<Unit> originalStatements, RegionSet removed) {
		List<Unit> result = new ArrayList<>();

		boolean inRemoval = false;
		for (int i = 0; i < originalStatements.size(); ++i) {
			Unit unit = originalStatements.get(i);

			// Every unit, including a dropped one, gets the next free result index before the
			// keep-or-drop decision. A dropped unit's index is therefore stale but points at its
			// sentinel's slot.
			int newIndex = result.size();
			unit.setIndexInElement(newIndex);

			if (inRemoval) {
				// A kept unit right after a run ends that run, so any later removed index will
				// open a new sentinel.
				if (!removed.contains(i)) {
					inRemoval = false;
					result.add(unit);
				}
			} else {
				if (removed.contains(i)) {
					inRemoval = true;
					// The sentinel wraps the first removed unit, which already carries the
					// sentinel's index in the result.
					result.add(new SentinelUnit(unit));
				} else {
					result.add(unit);
				}
			}
		}
		return result;
	}
}
