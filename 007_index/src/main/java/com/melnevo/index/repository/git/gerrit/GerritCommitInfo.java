/*
 * Value type that adds a commit hash to a change number and patch set number; equality and hashing
 * cover all three.
 */
package com.melnevo.index.repository.git.gerrit;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Contains Id of a Gerrit patch set ref and the conforming commit hash
 */
class GerritCommitInfo extends GerritPatchSetInfo {
	private final String commitHash;

	public GerritCommitInfo(long changeNumber, long patchSetNumber, String commitHash) {
		super(changeNumber, patchSetNumber);
		// A null hash fails here with NullPointerException, so equals and hashCode can use
		// commitHash without a null check.
		Preconditions.checkNotNull(commitHash, "Commit hash can't be empty.");
		this.commitHash = commitHash;
	}

	public String getCommitHash() {
		return commitHash;
	}

	@Override
	public String toString() {
		return "GerritCommitInfo{" +
				"changeNumber=" + getChangeNumber() +
				", patchSetNumber=" + getPatchSetNumber() +
				", commitHash='" + commitHash + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact same class, so this never equals a plain GerritPatchSetInfo that has
		// the same numbers.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		GerritCommitInfo that = (GerritCommitInfo) o;
		return commitHash.equals(that.commitHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), commitHash);
	}
}
