package org.solmerio.engine.persistence.store.branched;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The stored information of a commit of a {@link CommitLayeringBranchingLayer}, written with Java serialization under
 * the commit info key. Commit names are the UTF-8 branch name followed by the 8-byte timestamp, see
 * {@link CommitLayeringBranchingLayer#createCommitName(String, long)}.
 */
public class BranchCommitInfo implements IBranchCommitInfo, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the commit. */
	private final byte[] commitName;

	/** The name of the parent commit, or <code>null</code> for a commit without parent. */
	private final byte @Nullable [] parentCommitName;

	/** The write state. */
	private final ECommitStatus status;

	/** Constructor. */
	public BranchCommitInfo(byte[] commitName, byte @Nullable [] parentCommitName, ECommitStatus status) {
		this.commitName = commitName;
		this.parentCommitName = parentCommitName;
		this.status = status;
	}

	/** Returns the name of the commit. */
	public byte[] getCommitName() {
		return commitName;
	}

	/** Returns the name of the parent commit, or <code>null</code> for a commit without parent. */
	public byte @Nullable [] getParentCommitName() {
		return parentCommitName;
	}

	/** Returns a copy of this info with the given status. */
	public BranchCommitInfo withStatus(ECommitStatus status) {
		return new BranchCommitInfo(commitName, parentCommitName, status);
	}

	/** {@inheritDoc} */
	@Override
	public String getBranchName() {
		return CommitLayeringBranchingLayer.parseCommitName(commitName).getFirst();
	}

	/** {@inheritDoc} */
	@Override
	public long getTimestamp() {
		return CommitLayeringBranchingLayer.parseCommitName(commitName).getSecond();
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable Pair<String, Long> getParentCommitBranchAndTimestamp() {
		if (parentCommitName == null) {
			return null;
		}
		return CommitLayeringBranchingLayer.parseCommitName(parentCommitName);
	}

	/** {@inheritDoc} */
	@Override
	public ECommitStatus getStatus() {
		return status;
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor toCommitDescriptor() {
		return new CommitDescriptor(getBranchName(), getTimestamp());
	}

	/** {@inheritDoc} */
	@Override
	public ParentedCommitDescriptor toBranchingLayerSpecificParentedCommitDescriptor() {
		Pair<String, Long> parent = getParentCommitBranchAndTimestamp();
		List<CommitDescriptor> parents = Collections.emptyList();
		if (parent != null) {
			parents = List.of(new CommitDescriptor(parent.getFirst(), parent.getSecond()));
		}
		return new ParentedCommitDescriptor(toCommitDescriptor(), parents);
	}

	/** Returns {@code branch@timestamp}. */
	@Override
	public String toString() {
		return toCommitDescriptor().toString();
	}
}
