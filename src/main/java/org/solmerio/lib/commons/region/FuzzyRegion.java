package org.solmerio.lib.commons.region;

/**
 * A region whose start and end are not known exactly, but each only as a range of possible positions
 * (all bounds inclusive).
 */
public class FuzzyRegion {

	/** The possible start positions. */
	private final Region startIndexRegion;

	/** The possible end positions. */
	private final Region endIndexRegion;

	/** Constructor. */
	public FuzzyRegion(int minStart, int maxStart, int minEnd, int maxEnd) {
		this.startIndexRegion = new Region(minStart, maxStart);
		this.endIndexRegion = new Region(minEnd, maxEnd);
	}

	/** Returns the region of possible start positions. */
	public Region getStartIndexRegion() {
		return startIndexRegion;
	}

	/** Returns the region of possible end positions. */
	public Region getEndIndexRegion() {
		return endIndexRegion;
	}

	@Override
	public String toString() {
		return "start in " + startIndexRegion + ", end in " + endIndexRegion;
	}
}
