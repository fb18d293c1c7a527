package com.melnevo.core.index;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for objects that are associated to a certain {@link CommitDescriptor}
 */
@IndexValueClass(containedInBackup = true)
public abstract class CommitAssociatedObjectBase
		implements Serializable, Comparable<CommitAssociatedObjectBase> {

	private static final long serialVersionUID = 1L;

	/**
	 * Property name under which the commit descriptor is serialized.
	 */
	protected static final String COMMIT_PROPERTY = "commit";

	/** Descriptor of the commit. */
	@JsonProperty
	private CommitDescriptor commit;

	/** Constructor. */
	protected CommitAssociatedObjectBase(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the associated commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Sets the associated commit. */
	public void setCommit(CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Compares objects by their associated commit. */
	@Override
	public int compareTo(CommitAssociatedObjectBase o) {
		// Ordering and hashing rely only on the commit, so two subclass objects with the same
		// commit compare as equal; a null commit on either side throws here.
		return commit.compareTo(o.getCommit());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return commit.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof CommitAssociatedObjectBase)) {
			return false;
		}
		CommitAssociatedObjectBase other = (CommitAssociatedObjectBase) obj;
		// Equality ignores the concrete subclass and all other state, consistent with hashCode and
		// compareTo; a null commit on the other object is never equal.
		return (other.commit != null) && other.commit.equals(commit);
	}

}
