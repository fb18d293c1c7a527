/*
 * Holds one CommitDescriptorIndex given at construction and passes it to the inherited
 * CommitResolver lookups, so callers resolving many commits reuse that index instead of supplying
 * it on each call.
 */
package com.melnevo.core.index;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** A {@link CommitResolver} with a pre-opened {@link CommitDescriptorIndex} for repeated commit resolution. */
public class CommitResolverWithPreOpenedIndex extends CommitResolver {

	/**
	 * Final, so both methods always query the same index for the object's whole lifetime.
	 */
	private final CommitDescriptorIndex commitDescriptorIndex;

	public CommitResolverWithPreOpenedIndex(CommitDescriptorIndex commitDescriptorIndex) {
		this.commitDescriptorIndex = commitDescriptorIndex;
	}

	public Optional<CommitDescriptor> resolveCommit(CommitDescriptor commit, IBranchingLayer branchingLayer)
			throws StorageException {
		return super.resolveCommit(commit, branchingLayer, commitDescriptorIndex);
	}

	public Optional<ParentedCommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit)
			throws StorageException {
		// Same delegation as resolveCommit, with no branching layer needed.
		return super.getFirstActualCommitBeforeOrAt(commit, commitDescriptorIndex);
	}
}
