package org.solmerio.lib.commons.region;

import java.io.Serial;
import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * A region of positions (e.g. indexes of units) given by an inclusive start and an inclusive end. A region
 * whose end is before its start is empty.
 */
public class Region implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The first position. */
	private final int start;

	/** The last position (inclusive). */
	private final int end;

	/** Constructor. */
	public Region(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the first position. */
	public int getStart() {
		return start;
	}

	/** Returns the last position (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the number of positions in the region (0 if it is empty). */
	/* package */ int getLength() {
		return Math.max(0, end - start + 1);
	}

	/** Returns whether the position lies in the region. */
	public boolean containsPosition(int position) {
		return start <= position && position <= end;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Region region && start == region.start && end == region.end;
	}

	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
