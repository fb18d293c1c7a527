/*
 * Mirrors stored branch commit info in a serializable shape, so values containing it can be read
 * while migrating to version 123; the migrator registers it under the BranchCommitInfo name. Its
 * field names and types, and serialVersionUID 1L, are what Java serialization matches against the
 * stored data.
 */
package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

public class V123BranchCommitInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] commitName;
	private final byte[] parentCommitName;
	private final byte[] deltaPredecessorCommitName;
	private final byte[][] allDeltaPredecessorCommitNames;

	private final int depth;

	private final V123ECommitStatus status;

	/**
	 * The delta predecessor is the first element of allDeltaPredecessorCommitNames, or null when
	 * that array is null or empty. For example, {a, b} gives a, and {} gives null. The arrays are
	 * stored by reference, not copied.
	 */
	public V123BranchCommitInfo(byte[] commitName, byte[] directPredecessorCommitName,
								byte[][] allDeltaPredecessorCommitNames, int depth, V123ECommitStatus status) {
		this.commitName = commitName;
		parentCommitName = directPredecessorCommitName;
		if (allDeltaPredecessorCommitNames == null || allDeltaPredecessorCommitNames.length == 0) {
			deltaPredecessorCommitName = null;
		} else {
			deltaPredecessorCommitName = allDeltaPredecessorCommitNames[0];
		}
		this.allDeltaPredecessorCommitNames = allDeltaPredecessorCommitNames;
		this.depth = depth;
		this.status = status;
	}

    /**
     * Copies every field from other, array references included, and swaps in only the given
     * status.
     */
    private V123BranchCommitInfo(V123BranchCommitInfo other, V123ECommitStatus status) {
		commitName = other.commitName;
		parentCommitName = other.parentCommitName;
		deltaPredecessorCommitName = other.deltaPredecessorCommitName;
		allDeltaPredecessorCommitNames = other.allDeltaPredecessorCommitNames;
		depth = other.depth;
		this.status = status;
	}
}
