package com.melnevo.index.repository;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a single commit in the version control repository.
 */
@IndexValueClass
public interface IRepositoryLogEntry {

	/**
	 * Returns the {@link CommitDescriptor} referenced by this log entry.
	 */
	CommitDescriptor getCommit();

	/**
	 * Returns the revision associated to this log entry.
	 */
	String getRevision();

	/** Returns the commit message of this log entry. */
	@Nullable
	String getMessage();

	/** The name of the committer. */
	String getAuthor();

	/** The e-mail address associated to the author of the commit. */
	@Nullable
	String getEmail();

	/** Returns the number of files added in this commit. */
	int getNumAddedFiles();

	/** Returns the number of files modified in this commit. */
	int getNumChangedFiles();

	/** Returns the number of files deleted in this commit. */
	int getNumDeletedFiles();

	/**
	 * Returns whether this commit neither adds, modifies nor deletes any file.
	 */
	default boolean isEmpty() {
		// A commit counts as empty only when all three file counts are zero.
		return getNumAddedFiles() == 0 && getNumChangedFiles() == 0 && getNumDeletedFiles() == 0;
	}

	/** Returns all types of this commit. */
	Set<ECommitType> getCommitTypes();

	/** The timestamp at which this revision was uploaded to Melnevo. {@code null} if not defined. */
	@Nullable
	Long getUploadTimestamp();
}
