/*
 * Holds a changed line range and its last-change timestamp. CodeChangeUtils builds it by mapping a
 * ChangeRegion's start and end offsets to line numbers.
 */
package com.melnevo.index.code_change;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.lib.commons.region.SimpleRegion;

/** A region based on line number in a file that was changed. */
public class LineBasedChangeRegion extends SimpleRegion {


	private static final long serialVersionUID = 1L;
	/** Since when the region was changed. */
	@JsonProperty("lastChangeTimestamp")
	private long lastChangeTimestamp;

	/** Constructor. */
	public LineBasedChangeRegion(int startLine, int endLine, long lastChangeTimestamp) {
		super(startLine, endLine);
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	protected boolean canEqual(Object other) {
		return other instanceof LineBasedChangeRegion;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof LineBasedChangeRegion) {
			LineBasedChangeRegion that = (LineBasedChangeRegion) o;
			// Calling that.canEqual(this) lets a subclass refuse equality in both directions.
			// Unlike ChangeRegion, the timestamp counts here, alongside the line range checked by
			// super.
			return that.canEqual(this) && lastChangeTimestamp == that.lastChangeTimestamp && super.equals(o);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The timestamp is mixed into the hash so that hashing stays consistent with equals.
		return Objects.hash(super.hashCode(), lastChangeTimestamp);
	}

	@Override
	public String toString() {
		return super.toString() + "@" + lastChangeTimestamp;
	}
}
