package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stored form of the commit descriptor as written up to storage version 42: the name of the branch and the
 * timestamp of the commit. Migrations read commit descriptors nested in old values through this class and write
 * them back unchanged.
 */
public class MigrateV42CommitDescriptor implements Serializable {

	/** {@link Serializable}. Keep fixed, or stored descriptors no longer deserialize. */
	private static final long serialVersionUID = 1L;

	/** The name of the branch, <code>null</code> for unbranched commits. */
	private final String branchName;

	/** The timestamp of the commit in milliseconds since 1970. */
	private final long timestamp;

	/** Constructor. */
	public MigrateV42CommitDescriptor(String branchName, long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Returns the name of the branch, <code>null</code> for unbranched commits. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Descriptors are equal if branch name and timestamp are, whatever their class. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MigrateV42CommitDescriptor other)) {
			return false;
		}
		return timestamp == other.timestamp && Objects.equals(branchName, other.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	@Override
	public String toString() {
		return branchName + "@" + timestamp;
	}
}
