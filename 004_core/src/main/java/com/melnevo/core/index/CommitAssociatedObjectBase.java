package com.melnevo.core.index;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Abstract base class for objects associated with a commit (timestamp and branch name) for indices to facilitate
 * sorting by commits and storing commits in the database.
 * <p>
 * The commit can be supplied via the constructor or set later using {@link CommitAssociatedObjectBase#setCommit}.
 * The JsonProperty {@code commit} is used by Jackson to automatically deserialize the {@link CommitDescriptor} from
 * JSON.
 * </p>
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class CommitAssociatedObjectBase implements Serializable, Comparable<CommitAssociatedObjectBase> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** {@link JsonProperty} tag to use for the commit field when exporting to JSON. */
	protected static final String COMMIT_PROPERTY = "commit";

	/** Commit associated with this object. */
	@JsonProperty(COMMIT_PROPERTY)
	private CommitDescriptor commit;

	/**
	 * Creates an entry for an unbranched commit with the given timestamp.
	 *
	 * @param timestamp Unbranched timestamp of the commit.
	 * @see #setCommit(CommitDescriptor) Function to set the commit at a later time.
	 */
	protected CommitAssociatedObjectBase(long timestamp) {
		// A timestamp-only object is associated with the unbranched descriptor for that timestamp.
		this(CommitDescriptor.createUnbranchedDescriptor(timestamp));
	}

	/**
	 * Creates an entry for a given commit.
	 *
	 * @param commit Commit to associate the object with.
	 */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		// The constructor stores a new descriptor built from branch and timestamp, so later
		// changes to the caller's object do not affect this one. setCommit, by contrast, stores
		// the given reference directly.
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * @return Simple timestamp of entry (without branch name).
	 * @see #getCommit()
	 */
	public long getTimestamp() {
		return this.commit.getTimestamp();
	}

	/**
	 * @return Commit of entry.
	 */
	public CommitDescriptor getCommit() {
		return this.commit;
	}

	/**
	 * Sets the commit associated with this object.
	 *
	 * @param commit Commit associated with this object.
	 */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	@Override
	public int compareTo(CommitAssociatedObjectBase other) {
		// Ordering, equality and hashing all depend only on the commit, so subclass fields are
		// ignored. A null commit makes this throw.
		return this.commit.compareTo(other.getCommit());
	}

	@Override
	public int hashCode() {
		return this.commit.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof CommitAssociatedObjectBase) {
			CommitAssociatedObjectBase other = (CommitAssociatedObjectBase) obj;
			// Any two subclasses with equal commits compare equal, even if they are different
			// types.
			return other.commit != null && other.commit.equals(this.commit);
		}
		return false;
	}

}
