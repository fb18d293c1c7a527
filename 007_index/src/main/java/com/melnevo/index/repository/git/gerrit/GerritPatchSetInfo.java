/*
 * Identifies one Gerrit patch set by its change number and patch set number. It derives its branch
 * name, and its change's branch name prefix, through GerritUtils. Equality, hashing and ordering
 * use only those two numbers.
 */
package com.melnevo.index.repository.git.gerrit;

import java.util.Comparator;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Information about a gerrit patch set. Ordered by change number, then by patch set number.
 */
public class GerritPatchSetInfo implements Comparable<GerritPatchSetInfo> {

	protected final long changeNumber;
	protected final long patchSetNumber;

	public GerritPatchSetInfo(long changeNumber, long patchSetNumber) {
		this.changeNumber = changeNumber;
		this.patchSetNumber = patchSetNumber;
	}

	public String getBranchName() {
		return GerritUtils.getGerritBranchName(changeNumber, patchSetNumber);
	}

	public String getChangeBranchNamePrefix() {
		return GerritUtils.getGerritBranchNamePrefix(changeNumber);
	}

	public long getChangeNumber() {
		return changeNumber;
	}

	public long getPatchSetNumber() {
		return patchSetNumber;
	}

	@Override
	public String toString() {
		return "GerritPatchSetInfo{" +
				"changeNumber=" + changeNumber +
				", patchSetNumber=" + patchSetNumber +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing getClass means a subclass instance never equals a plain GerritPatchSetInfo,
		// even with the same numbers.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GerritPatchSetInfo that = (GerritPatchSetInfo) o;
		return changeNumber == that.changeNumber && patchSetNumber == that.patchSetNumber;
	}

	@Override
	public int hashCode() {
		return Objects.hash(changeNumber, patchSetNumber);
	}

	@Override
	public int compareTo(@NonNull GerritPatchSetInfo o) {
		// Orders by change number and uses the patch set number only on a tie; for example, (5, 9)
		// sorts before (6, 1), and (6, 1) before (6, 2).
		return Comparator.comparing(GerritPatchSetInfo::getChangeNumber)
				.thenComparing(GerritPatchSetInfo::getPatchSetNumber).compare(this, o);
	}
}
