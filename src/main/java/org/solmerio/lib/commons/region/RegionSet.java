package org.solmerio.lib.commons.region;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * A set of {@link Region}s, which may overlap. Positions covered by several regions count once.
 */
public class RegionSet extends HashSet<Region> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns whether the position lies in any of the regions. */
	public boolean contains(int position) {
		for (Region region : this) {
			if (region.containsPosition(position)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a set covering the same positions with as few regions as possible, i.e. overlapping and adjacent
	 * regions are merged and empty regions are dropped.
	 */
	public RegionSet createCompact() {
		List<Region> regions = new ArrayList<>(this);
		regions.removeIf(region -> region.getLength() == 0);
		regions.sort(Comparator.comparingInt(Region::getStart));
		RegionSet result = new RegionSet();
		Region current = null;
		for (Region region : regions) {
			if (current == null) {
				current = region;
			} else if (region.getStart() <= current.getEnd() + 1) {
				current = new Region(current.getStart(), Math.max(current.getEnd(), region.getEnd()));
			} else {
				result.add(current);
				current = region;
			}
		}
		if (current != null) {
			result.add(current);
		}
		return result;
	}

	/** Returns the number of distinct positions covered by the regions. */
	public int getPositionCount() {
		int count = 0;
		for (Region region : createCompact()) {
			count += region.getLength();
		}
		return count;
	}
}
