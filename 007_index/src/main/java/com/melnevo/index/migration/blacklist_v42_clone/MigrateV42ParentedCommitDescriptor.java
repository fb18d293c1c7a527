package com.melnevo.index.migration.blacklist_v42_clone;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Commit descriptor with added list of direct ancestor commits. The ancestor commits themselves
 * are instances of {@link MigrateV42CommitDescriptor}, i.e. don't hold ancestor commit information themselves.
 */
public class MigrateV42ParentedCommitDescriptor extends MigrateV42CommitDescriptor {

	/** {@link java.io.Serializable}. */
	private static final long serialVersionUID = 1L;

	/** Direct ancestor commit list. */
	private final List<MigrateV42CommitDescriptor> parentCommits = new ArrayList<>();

	/** Constructor. The given parent commits will be "converted" to the basic commit descriptor. */
	public MigrateV42ParentedCommitDescriptor(MigrateV42CommitDescriptor commitDescriptor,
			List<MigrateV42CommitDescriptor> parentCommits) {
		// Only branch name and timestamp are kept from the given descriptor.
		super(commitDescriptor.getBranchName(), commitDescriptor.getTimestamp());
		insertParentCommits(parentCommits);
	}

	/** Adds copies of the given parent commits as basic commit descriptors. */
	private void insertParentCommits(List<MigrateV42CommitDescriptor> parentCommits) {
		// Each parent is rebuilt from branch name and timestamp, so a parent that is itself a
		// parented descriptor loses its own parent list here. A null list fails with a
		// NullPointerException.
		for (MigrateV42CommitDescriptor parent : parentCommits) {
			this.parentCommits.add(new MigrateV42CommitDescriptor(parent.getBranchName(), parent.getTimestamp()));
		}
	}

	/** Returns the list of direct parent commits for this commit. */
	public UnmodifiableList<MigrateV42CommitDescriptor> getParentCommits() {
		// Callers cannot add or remove parents through the returned list.
		return CollectionUtils.asUnmodifiable(parentCommits);
	}
}
