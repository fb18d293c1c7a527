package com.melnevo.index.backup;

/**
 * A listener for progress made by a backup read target.
 */
@FunctionalInterface
public interface IBackupReadProgressListener {

	/** An implementation that ignores all progress. */
	IBackupReadProgressListener IGNORE = s -> {
	};

	/** Report progress status. */
	void reportProgress(String status);
}
