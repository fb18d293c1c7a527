package com.melnevo.index.external.status;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** All the statuses supported by the external metric upload. */
@ExportToTypeScript
@IndexValueClass
public enum EExternalAnalysisProcessingStatus {

	/** The upload file was received by the server. */
	UPLOADED,

	/** The upload file was stored in the archive. */
	STORED,

	/** The upload file was queued for processing. */
	QUEUED,

	/** The upload file is being processed. */
	PROCESSING,

	/** The upload was skipped. */
	SKIPPED,

	/** The upload file was fully processed without a failure. */
	PROCESSED,

	/** The processing of the upload file failed. */
	FAILED,

	/** All files belonging to this upload are being deleted. */
	DELETING,

	/** The upload is being migrated to another storage backend. */
	MIGRATING,

	/** The upload was already assigned to its commit cluster during the migration. */
	CLUSTERED,

	/** The upload was migrated and is at its target storage backend. */
	MIGRATED;

	/**
	 * Returns whether the given status is a pending status, i.e. UPLOADED, STORED, QUEUED, PROCESSING or MIGRATING, or null
	 * which represents a missing entry in the history, and thus can only happen at the very beginning
	 **/
	public static boolean isPendingStatus(@Nullable EExternalAnalysisProcessingStatus status) {
		// A null status counts as pending, so callers treat a status with no history entry yet
		// like one still waiting to run.
		if (status == null) {
			return true;
		}

		// Only the four early stages and a running migration are pending; SKIPPED, PROCESSED, FAILED,
		// DELETING, CLUSTERED and MIGRATED all return false here.
		switch (status) {
		case UPLOADED:
		case STORED:
		case QUEUED:
		case PROCESSING:
		case MIGRATING:
			return true;
		default:
			return false;
		}
	}
}
