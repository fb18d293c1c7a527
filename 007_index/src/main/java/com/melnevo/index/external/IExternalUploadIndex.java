package com.melnevo.index.external;

import com.melnevo.core.committree.CommitTreeIndex;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Common interface for project indexes that are filled from external uploads, e.g. coverage or profiler.
 */
public interface IExternalUploadIndex<VALUE> extends IProjectIndex {

	/**
	 * Returns the commits for which this index contains a value.
	 */
	Set<CommitDescriptor> getCommits() throws StorageException;

	/**
	 * Returns the data for the given commit, or empty if no data is stored for this commit.
	 */
	Optional<VALUE> tryGetExternalUpload(CommitDescriptor commit) throws StorageException;

	/**
	 * Returns the data for the given commit, or throws an exception if no data is stored for this commit.
	 * <p>
	 * Using this method is only valid if the caller knows that data will be present under the given commit.
	 */
	default VALUE getExternalUpload(CommitDescriptor commit) throws StorageException {
		// Turns a missing value into an IllegalStateException that names the commit, so it should
		// only be used where the caller knows data exists.
		return tryGetExternalUpload(commit).orElseThrow(() -> new IllegalStateException("No external upload data stored for: %s".formatted(commit)));
	}

	/**
	 * @see ExternalUploadIndexValueRetriever
	 */
	default ExternalUploadIndexValueRetriever<VALUE> valueRetriever(CommitTreeIndex commitTreeIndex) {
		// This is the intended way to build a retriever, since its constructor is package-private.
		return new ExternalUploadIndexValueRetriever<>(this, commitTreeIndex);
	}
}
