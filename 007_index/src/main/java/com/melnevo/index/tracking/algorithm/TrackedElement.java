package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Represents a file that can be tracked (or part of such a file). */
public class TrackedElement {

	private final List<TrackedUnit> units;
	private final String uniformPath;

	public TrackedElement(String uniformPath, List<TrackedUnit> units) {
		this.uniformPath = uniformPath;
		// The unit list is copied, so later changes to the caller's list do not affect this
		// element.
		this.units = new ArrayList<>(units);
	}

	/**
	 * The contained units. These are expected to be in increasing order of their offset values.
	 */
	public List<TrackedUnit> getUnits() {
		return units;
	}

	/** Calculates the index of the unit that contains the given offset. */
	public int getUnitIndexForOffset(int offset) {
		// Returns the exact match on start offset, else the unit before if the offset is within
		// its end (inclusive), else the insertion point, which can equal the unit count.
		int result = Collections.binarySearch(units, new TrackedUnit("", offset, offset),
				Comparator.comparingInt(TrackedUnit::getStartOffset));
		if (result >= 0) {
			return result;
		} else {
			result = -result - 1;
			if (result > 0 && offset <= units.get(result - 1).getEndOffset()) {
				return result - 1;
			} else {
				return result;
			}
		}
	}

	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(uniformPath);
		TrackedUnitUtils.appendUnits(units, builder, true);
		return builder.toString();
	}
}
