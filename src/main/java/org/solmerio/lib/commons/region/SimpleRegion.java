package org.solmerio.lib.commons.region;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Comparator;

import org.jspecify.annotations.Nullable;

/**
 * A region given by a start and an end position, both inclusive (so a region with equal start and end covers
 * one position). Regions are ordered by start, then by end.
 * <p>
 * Equality uses the {@link #canEqual(Object)} pattern: subclasses that add state override it, so that a plain
 * region never equals an instance of such a subclass (in either direction).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class SimpleRegion implements Comparable<SimpleRegion>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Orders regions by start, then by end. */
	public static final Comparator<SimpleRegion> START_AND_END_COMPARATOR = Comparator
			.comparingInt(SimpleRegion::getStart).thenComparingInt(SimpleRegion::getEnd);

	/** The first position of the region. */
	@JsonProperty("start")
	private final int start;

	/** The last position of the region (inclusive). */
	@JsonProperty("end")
	private final int end;

	/** Constructor. */
	public SimpleRegion(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/** Returns the first position of the region. */
	public int getStart() {
		return start;
	}

	/** Returns the last position of the region (inclusive). */
	public int getEnd() {
		return end;
	}

	/** Returns the number of positions in the region, i.e. {@code end - start + 1}. */
	public int getLength() {
		return end - start + 1;
	}

	/** Returns whether this region and the given one have at least one position in common. */
	public boolean overlaps(SimpleRegion other) {
		return start <= other.end && other.start <= end;
	}

	/** Returns whether the other object may equal this region; see the class comment. */
	protected boolean canEqual(Object other) {
		return other instanceof SimpleRegion;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof SimpleRegion region && region.canEqual(this) && canEqual(region)
				&& start == region.start && end == region.end;
	}

	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	@Override
	public int compareTo(SimpleRegion other) {
		return START_AND_END_COMPARATOR.compare(this, other);
	}

	@Override
	public String toString() {
		return "[" + start + "-" + end + "]";
	}
}
