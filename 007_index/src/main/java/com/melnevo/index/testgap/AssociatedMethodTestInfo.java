package com.melnevo.index.testgap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Stores test coverage for a method at a certain commit together with the method's current location (path and region).
 */

public class AssociatedMethodTestInfo implements Comparable<AssociatedMethodTestInfo> {

	private final CommitDescriptor commit;
	private final String partition;
	private final MethodLocation location;

	public AssociatedMethodTestInfo(String partition, String uniformPath, int associatedRegionStart,
			int associatedRegionEnd, CommitDescriptor commit) {
		this.partition = partition;
		this.commit = commit;
		// Rebuilds the location from raw offsets, so the with* methods can pass a region taken
		// from another object.
		location = new MethodLocation(uniformPath, new OffsetBasedRegion(associatedRegionStart, associatedRegionEnd));
	}

	/** Same values, replacing path and region by {@code associatedMethodInfo}'s location */
	public AssociatedMethodTestInfo withAssociatedMethod(AssociatedMethodInfo associatedMethodInfo) {
		// Partition and commit carry over; only path and region come from associatedMethodInfo.
		return new AssociatedMethodTestInfo(partition, associatedMethodInfo.getUniformPath(),
				associatedMethodInfo.getAssociatedRegion().getStart(),
				associatedMethodInfo.getAssociatedRegion().getEnd(), commit);
	}

	/**
	 * Same values, replacing path, region and commit by {@code associatedMethodInfo}'s location and the passed
	 * {@code commit}
	 */
	public AssociatedMethodTestInfo withAssociatedMethodAndCommit(AssociatedMethodInfo associatedMethodInfo,
			CommitDescriptor commit) {
		// The commit parameter shadows the field, so the passed commit replaces this instance's
		// commit.
		return new AssociatedMethodTestInfo(partition, associatedMethodInfo.getUniformPath(),
				associatedMethodInfo.getAssociatedRegion().getStart(),
				associatedMethodInfo.getAssociatedRegion().getEnd(), commit);
	}

	/** Returns the timestamp of the commit at which this coverage was observed */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/**
	 * Returns the {@link CommitDescriptor} at which this coverage was observed. For any given method but different
	 * commits within the same branch, the commit which represents the merged coverage for the method's last-change-
	 * timestamp is the only one that is actually interesting.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the uniform path this method is associated with. */
	public String getUniformPath() {
		return location.getUniformPath();
	}

	/** Returns the partition this coverage's test was executed from. */
	public String getPartition() {
		return partition;
	}

	/** Returns the region this method is associated with. */
	public OffsetBasedRegion getAssociatedRegion() {
		return location.getRegion();
	}

	/**
	 * Returns the location of this method. This refers to the location the method is recorded under, not necessarily
	 * the location the method is actually located at.
	 */
	public MethodLocation getLocation() {
		return location;
	}

	/** Compares this object to another by {@link CommitDescriptor}. */
	@Override
	public int compareTo(AssociatedMethodTestInfo o) {
		// Ordering uses the commit only; infos for different methods at the same commit compare as
		// equal. A null o throws here.
		return commit.compareTo(o.getCommit());
	}

	@Override
	public String toString() {
		return String.format("[partition: %s, path: %s, region: %s, commit: %s]", partition, getUniformPath(),
				getAssociatedRegion(), commit);
	}

}
