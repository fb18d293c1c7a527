package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A collection of changed regions in a file. */
@IndexValueClass
public class ChangeRegions implements Serializable {


	private static final long serialVersionUID = 1L;
	/** Commit timestamp of when change regions were created. */
	private final long creationTimestamp;
	/** List of region entries. */
	private final List<ChangeRegion> regions = new ArrayList<>();

	/** Constructor. */
	public ChangeRegions(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/** See {@link #creationTimestamp}. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** See {@link #regions}. */
	public List<ChangeRegion> getRegions() {
		// The returned list is the live backing list, so callers can add regions, which leaves it
		// unsorted until sortRegions is called again.
		return regions;
	}

	/** Sorts {@link #regions}. */
	public void sortRegions() {
		Collections.sort(regions);
	}

	/** Replaces the region in {@link #regions} with the given new region. */
	public void replaceRegion(ChangeRegion newRegion) {
		// The list must be sorted first; a region with the same start but a different end fails
		// the assertion instead of being replaced.
		regions.set(findRegionIndex(newRegion), newRegion);
	}

	/**
	 * Finds the index of the change region with the same start and end as
	 * newRegion, or throws an AssertionError if not found. The list must already
	 * be sorted by {@link ChangeRegions#sortRegions()}
	 */
	private int findRegionIndex(SimpleRegion newRegion) throws AssertionError {
		// Binary search compares by region order, so a match on start alone is possible; the next
		// assertion checks the end too.
		int index = Collections.binarySearch(regions, newRegion);
		CCSMAssert.isTrue(index >= 0, "Region must be contained in list!");
		CCSMAssert.isTrue(regions.get(index).getEnd() == newRegion.getEnd(), "Region end values must be same!");
		return index;
	}

	/** Finds the change region with the same start and end offsets. */
	public ChangeRegion findRegion(SimpleRegion region) {
		return regions.get(findRegionIndex(region));
	}

	/**
	 * Returns the maximal change timestamp of regions fully or partially within the
	 * region specified by (start, end). If no region exists, 0 is returned. The
	 * list must already be sorted by {@link ChangeRegions#sortRegions()}.
	 */
	public long getMaximalTimestamp(int start, int end) {
		// Stays 0 when no region overlaps, which is never >= a positive threshold.
		long result = 0;

		int index = Collections.binarySearch(regions, new SimpleRegion(start, end));
		if (index < 0) {
			// if not found, start with the next existing smaller entry to ensure that
			// overlapping regions of the previous entries are covered as well
			index = Math.max(0, -index - 2);
		}
		// Only the first candidate is checked against start; regions are assumed not to overlap,
		// so later ones cannot end before it.
		if (index < regions.size() && regions.get(index).getEnd() < start) {
			// if the first region stops before the interesting start, we increase the index
			// by one to start with the next iteration
			index++;
		}

		// Regions that start at or before end overlap the query range, which makes the end bound
		// inclusive.
		while (index < regions.size() && regions.get(index).getStart() <= end) {
			result = Math.max(result, regions.get(index).getLastChangeTimestamp());
			index++;
		}
		return result;
	}

}
