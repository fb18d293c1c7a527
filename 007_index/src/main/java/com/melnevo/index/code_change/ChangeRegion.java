/*
 * Pairs a file's start and end offsets with the timestamp of the region's last change.
 * ChangeRegions keeps these in a sorted list and reports the largest timestamp that overlaps a
 * range.
 */
package com.melnevo.index.code_change;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A region in a file that was created or modified. */
@IndexValueClass(containedInBackup = true)
public class ChangeRegion extends OffsetBasedRegion {


	private static final long serialVersionUID = 1L;

	/** When the region was last changed. */
	@JsonProperty("lastChangeTimestamp")
	private long lastChangeTimestamp;

	/** Constructor. */
	public ChangeRegion(int startOffset, int endOffset, long lastChangeTimestamp) {
		super(startOffset, endOffset);
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** See {@link #lastChangeTimestamp}. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** See {@link #lastChangeTimestamp}. */
	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		// Only the setter demands a positive value. The constructor stores whatever timestamp it
		// is given.
		CCSMAssert.isTrue(lastChangeTimestamp > 0, "Timestamp must be positive!");
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	protected boolean canEqual(Object other) {
		return other instanceof ChangeRegion;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hashing come from the offset range alone, so two regions with the same
		// offsets but different timestamps are equal.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + "@" + lastChangeTimestamp;
	}

}
