package com.melnevo.index.migration.blacklist_v42_clone;

import java.io.Serializable;

/**
 * Base class for objects associated with a commit. It implements equality checking and hashing
 * based on the commit. Note this allows creating different objects for the same
 * commit and using them in hashmaps, which is potentially error prone.
 */
public abstract class MigrateV42CommitAssociatedObjectBase implements Serializable {

	/** {@link Serializable}. */
	private static final long serialVersionUID = 1L;

	/** The commit to which this object is associated. */
	public MigrateV42CommitDescriptor commit;

	/** Constructor. */
	protected MigrateV42CommitAssociatedObjectBase(MigrateV42CommitDescriptor commit) {
		this.commit = commit;
	}

	/** Returns the associated {@link MigrateV42CommitDescriptor}. */
	public MigrateV42CommitDescriptor getCommit() {
		return commit;
	}

	@Override
	public int hashCode() {
		// Fails with a NullPointerException when commit is null, although equals tolerates a null
		// commit on the other side.
		return commit.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof MigrateV42CommitAssociatedObjectBase) {
			MigrateV42CommitAssociatedObjectBase other = (MigrateV42CommitAssociatedObjectBase) obj;
			// Two objects of different subclasses are equal when their commits are equal, since
			// only the commit is compared.
			return other.commit != null && other.commit.equals(commit);
		}
		return false;
	}

}
