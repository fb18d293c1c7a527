package org.solmerio.engine.persistence.store.branched;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Information about one commit of a branched store: its branch, timestamp, parent commit and write state.
 */
public interface IBranchCommitInfo {

	/** Returns the name of the commit's branch. */
	String getBranchName();

	/** Returns the timestamp of the commit. */
	long getTimestamp();

	/** Returns branch and timestamp of the parent commit, or <code>null</code> for a commit without parent. */
	@Nullable
	Pair<String, Long> getParentCommitBranchAndTimestamp();

	/** Returns the write state of the commit. */
	ECommitStatus getStatus();

	/** Returns the commit as {@link CommitDescriptor}. */
	CommitDescriptor toCommitDescriptor();

	/**
	 * Returns the commit with the parent recorded in this branching layer, which may differ from the parents in the
	 * repository (e.g. for merge commits only the first parent is recorded). Empty parents for a root commit.
	 */
	ParentedCommitDescriptor toBranchingLayerSpecificParentedCommitDescriptor();
}
