package com.melnevo.index.repository.artifact_store;

/**
 * Scan modes differ only in whether partitions that no longer exist are deleted.
 */
public enum EArtifactStoreScanType {
	/** Triggers a full scan of all partitions */
	FULL_SCAN,

	/** Triggers an incremental scan of partitions. This will only scan partitions that have changed and delete partitions that no longer exist. */
	INCREMENTAL_SCAN,

	/** Triggers an incremental additive scan of partitions. This will only scan partitions that have changed, skipping the deletion step entirely. */
	INCREMENTAL_ADDITIVE_SCAN
}
