package com.melnevo.index.repository;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores information about a change made by the repository.
 */
@IndexValueClass
public class RepositoryChangeInfo implements Serializable {

	/** Serial UID. */
	private static final long serialVersionUID = 1;

	/**
	 * The type of the change.
	 */
	protected ERepositoryChangeType changeType;

	/** The path before moving or copying. */
	protected final @Nullable UniformPath originPath;

	/** The origin commit for moving and copying. */
	protected final @Nullable CommitDescriptor originCommit;

	/** Constructor. */
	public RepositoryChangeInfo(@Nullable UniformPath originPath,
								@Nullable CommitDescriptor originCommit, ERepositoryChangeType changeType) {
		// Origin path and commit are null when the change is not a move or copy; the change type
		// stays mutable through setChangeType while both origin fields are final.
		this.originPath = originPath;
		this.originCommit = originCommit;
		this.changeType = changeType;
	}

	/**
	 * @return The path before moving or copying.
	 */
	public @Nullable UniformPath getOriginPath() {
		return originPath;
	}

	/**
	 * @return The origin commit for moving and copying.
	 */
	public @Nullable CommitDescriptor getOriginCommit() {
		return originCommit;
	}

	/**
	 * @return The type of the change.
	 */
	public ERepositoryChangeType getChangeType() {
		return changeType;
	}

	/**
	 * The type of the change.
	 */
	public void setChangeType(ERepositoryChangeType changeType) {
		this.changeType = changeType;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Output is the change type, followed by "(origin: path@commit)" when an origin commit
		// exists.
		StringBuilder result = new StringBuilder();
		result.append(changeType);
		// Only the origin commit is checked, so a set commit with a null origin path prints "null"
		// for the path.
		if (originCommit != null) {
			result.append(" (origin: ");
			result.append(originPath);
			result.append('@');
			result.append(originCommit);
			result.append(')');
		}
		return result.toString();
	}

}
