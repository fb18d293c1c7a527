package com.melnevo.core.committree;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Identifies a revision of a {@link CommitTreeNode}. */
public class CommitTreeRevision implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
	private final String revision;
	/** The branch name of this revision. */
	private String branchName;

	/** Constructor */
	public CommitTreeRevision(String revision, String branchName) {
		// Revision and branch name together form the identity used by equals, hashCode and storage
		// keys.
		this.revision = revision;
		this.branchName = branchName;
	}

	/** The revision name. */
	public String getRevision() {
		return revision;
	}

	/** Changes the branch name of this revision. */
	@VisibleForTesting
	public void setBranchName(String branchName) {
		// Changing the branch changes hashCode, so a revision must not be modified while held in a
		// hash-based set or map.
		this.branchName = branchName;
	}

	/** The currently associated branch name. */
	public String getBranchName() {
		return branchName;
	}

	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CommitTreeRevision other) {
			return Objects.equals(revision, other.revision)
					&& Objects.equals(branchName, other.branchName);
		}

		return false;
	}

	@Override
	public String toString() {
		return revision + "@" + branchName;
	}

	/**
	 * Return a serializable key for this revision, consisting of branch name and revision.
	 */
	public byte[] toStorageKey() {
		// Example: branch "main" and revision "abc" give the key "main:abc".
		return StringUtils.stringToBytes(branchName + ":" + revision);
	}

	/**
	 * Creates a {@link CommitTreeRevision} from the given serialized {@code storageKey}. See
	 * {@link #toStorageKey()}.
	 */
	public static CommitTreeRevision fromStorageKey(byte[] storageKey) {
		String key = StringUtils.bytesToString(storageKey);
		// Splitting on every colon means a branch name or revision containing a colon is not read
		// back correctly.
		String[] splitRevision = key.split(":");
		String branchName = splitRevision[0];
		String revision = splitRevision[1];
		return new CommitTreeRevision(revision, branchName);
	}

}
