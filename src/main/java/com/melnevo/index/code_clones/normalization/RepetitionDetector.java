package com.melnevo.index.code_clones.normalization;

import com.melnevo.index.code_clones.core.Unit;

import java.util.List;

import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

/**
 * Detects repetitive regions in a sequence of normalized units: regions in which a motif of consecutive units (whose
 * length lies between a minimal and a maximal length) occurs at least {@link #MIN_MOTIF_INSTANCES} times in a row,
 * e.g. long lists of similar assignments or calls. Such regions produce many meaningless clones of themselves.
 * Synthetic units never take part in a repetition.
 */
public class RepetitionDetector {

	/** The number of consecutive instances of a motif that make a region repetitive. */
	private static final int MIN_MOTIF_INSTANCES = 3;

	/** The minimal length of a motif in units. */
	private final int minMotifLength;

	/** The maximal length of a motif in units. */
	private final int maxMotifLength;

	/**
	 * Constructor.
	 *
	 * @param minMotifLength
	 *            the minimal length of a repeated motif in units (at least 1)
	 * @param maxMotifLength
	 *            the maximal length of a repeated motif in units
	 */
	public RepetitionDetector(int minMotifLength, int maxMotifLength) {
		this.minMotifLength = Math.max(1, minMotifLength);
		this.maxMotifLength = maxMotifLength;
	}

	/**
	 * Returns the repetitive regions of the given units as (inclusive) ranges of positions in the list. Each region
	 * covers the complete instances of its motif. The regions may overlap.
	 */
	public RegionSet detectRepetitions(List<Unit> units) {
		RegionSet result = new RegionSet();
		for (int motifLength = minMotifLength; motifLength <= maxMotifLength; motifLength++) {
			detectRepetitions(units, motifLength, result);
		}
		return result;
	}

	/** Adds the regions in which a motif of the given length repeats to the result. */
	private static void detectRepetitions(List<Unit> units, int motifLength, RegionSet result) {
		int start = 0;
		while (start + motifLength < units.size()) {
			// the number of units, starting at start, that equal the unit one motif length later
			int periodicLength = 0;
			while (start + periodicLength + motifLength < units.size()
					&& isSameContent(units.get(start + periodicLength), units.get(start + periodicLength + motifLength))) {
				periodicLength++;
			}
			int instances = (periodicLength + motifLength) / motifLength;
			if (instances >= MIN_MOTIF_INSTANCES) {
				result.add(new Region(start, start + instances * motifLength - 1));
			}
			start += Math.max(1, periodicLength);
		}
	}

	/** Returns whether both units are non-synthetic and have the same normalized content. */
	private static boolean isSameContent(Unit first, Unit second) {
		return !first.isSynthetic() && !second.isSynthetic() && first.getContent().equals(second.getContent());
	}
}
