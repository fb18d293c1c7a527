package com.melnevo.index.repository;

import com.melnevo.index.repository.history.EChangeEntryOrigin;

import java.util.Date;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * One change on a certain path in a single version control revision. {@link #equals(Object)} and {@link #hashCode()} are
 * implemented to use all attributes of this class.
 */
@IndexValueClass
public class RepositoryChangeEntry extends RepositoryChangeInfo {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The changed element. Never null. */
	private final UniformPath path;

	/** The revision in which the change was committed. Never null. */
	private final String revision;

	/** The accurate commit at which this change ocurred in the past */
	private final CommitDescriptor commit;

	/**
	 * The origin of this RepositoryChangeEntry. This value is always present.
	 */
	private final @NonNull EChangeEntryOrigin changeEntryOrigin;

	/** Constructor. */
	public RepositoryChangeEntry(UniformPath path, String revision, ERepositoryChangeType repositoryChangeType,
			CommitDescriptor commit, EChangeEntryOrigin changeEntryOrigin) {
		// Entries created here carry no origin, i.e. no origin path and no origin commit.
		this(path, revision, repositoryChangeType, commit, null, null, changeEntryOrigin);
	}

	/** Constructor. */
	public RepositoryChangeEntry(UniformPath path, String revision, CommitDescriptor commit,
								 RepositoryChangeInfo changeInfo, EChangeEntryOrigin changeEntryOrigin) {
		// Change type, origin path and origin commit are taken from the given change info.
		this(path, revision, changeInfo.getChangeType(), commit, changeInfo.getOriginPath(),
				changeInfo.getOriginCommit(), changeEntryOrigin);
	}

	/** Constructor used to update the path of an existing {@link RepositoryChangeEntry}. */
	public RepositoryChangeEntry(UniformPath newPath, UniformPath originPath, RepositoryChangeEntry entry) {
		// Keeps every attribute of the given entry except the path and the origin path; the origin
		// commit is kept even when the new origin path is null, which the check below rejects.
		this(newPath, entry.revision, entry.changeType, entry.commit, originPath, entry.originCommit,
				entry.changeEntryOrigin);
	}

	/** Constructor. */
	public RepositoryChangeEntry(@NonNull UniformPath path, @NonNull String revision,
								 @NonNull ERepositoryChangeType changeType, @NonNull CommitDescriptor commit, @Nullable UniformPath originPath,
								 @Nullable CommitDescriptor originCommit, @NonNull EChangeEntryOrigin changeEntryOrigin) {
		super(originPath, originCommit, changeType);
		// The super constructor runs first, so the change type is checked only after it has been
		// stored.
		CCSMAssert.isNotNull(changeType, "The change type may not be null for a repository change entry");

		CCSMAssert.isNotNull(path, "The path may not be null for a repository change entry");
		this.path = path;

		CCSMAssert.isNotNull(revision, "The revision may not be null for a repository change entry");
		this.revision = revision;

		CCSMAssert.isNotNull(commit, "The commit may not be null for a repository change entry");
		this.commit = commit;

		// An origin commit without an origin path is rejected; an origin path without an origin
		// commit is allowed.
		CCSMAssert.isFalse(originPath == null && originCommit != null,
				"Invalid combination of origin path (null) and origin timestamp (not -1) in RepositoryChangeEntry constructor");

		// Unlike the other required fields, the origin is not checked here despite being
		// documented as always present.
		this.changeEntryOrigin = changeEntryOrigin;
	}

	/** Used for convenience in test cases. */
	@VisibleForTesting
	public RepositoryChangeEntry(String uniformPath, String revision,
			ERepositoryChangeType repositoryChangeType, CommitDescriptor secondForkCommit,
			EChangeEntryOrigin changeEntryOrigin) {
		this(UniformPath.parse(uniformPath), revision, repositoryChangeType, secondForkCommit, changeEntryOrigin);
	}

	/** Used for convenience in test cases. */
	@VisibleForTesting
	public RepositoryChangeEntry(String uniformPath, String revision,
			ERepositoryChangeType repositoryChangeType, CommitDescriptor commit, String originPath,
			CommitDescriptor originCommit, EChangeEntryOrigin changeEntryOrigin) {
		// Here the origin path must be a parseable string; use the other constructor for entries
		// without an origin.
		this(UniformPath.parse(uniformPath), revision, repositoryChangeType, commit, UniformPath.parse(originPath),
				originCommit, changeEntryOrigin);
	}

	/**
	 * Gets the path of the changed item in this change. Cannot be null. For deleted items, the path in the latest version
	 * where the item was present is used.
	 */
	public UniformPath getRepositoryPath() {
		return path;
	}

	/**
	 * Gets the revision of this change. Cannot be null. For deleted items, this is the revision this entry was last seen.
	 */
	public String getRevision() {
		return revision;
	}

	/**
	 * Gets the commit at which this change ocurred. This is the accurate commit time stamp.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Gets the {@link EChangeEntryOrigin} of this change.
	 */
	public @NonNull EChangeEntryOrigin getChangeEntryOrigin() {
		return changeEntryOrigin;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(path);
		result.append('|');
		result.append(this.revision);
		result.append('|');
		result.append(this.changeType);
		result.append('|');
		result.append(this.changeEntryOrigin);
		result.append('|');
		// The commit timestamp is printed both as a date and as raw milliseconds together with the
		// branch name.
		result.append(new Date(commit.getTimestamp())).append(" (").append(commit.getBranchName()).append(":")
				.append(commit.getTimestamp()).append(")");
		if (originPath != null) {
			result.append("| origin: ");
			result.append(originPath);
			result.append(" @ ");
			result.append(originCommit);
		} else {
			result.append("| no change in origin");
		}
		return result.toString();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the same seven attributes as equals, so equal entries have equal hash codes.
		return Objects.hash(path, revision, changeType, commit, originPath, originCommit, changeEntryOrigin);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryChangeEntry) {
			RepositoryChangeEntry other = (RepositoryChangeEntry) obj;
			// Origin path and origin commit may be null and are compared null-safely; the other
			// fields are non-null after construction.
			return path.equals(other.path)
					&& Objects.equals(originPath, other.originPath)
					&& revision.equals(other.revision)
					&& changeType == other.changeType
					&& commit.equals(other.commit)
					&& Objects.equals(originCommit, other.originCommit)
					&& changeEntryOrigin == other.changeEntryOrigin;
		}
		return false;
	}
}
