package com.melnevo.index.external.status;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;

/**
 * Lifecycle states of an external analysis case. Each query below uses an exhaustive switch with
 * no default, so adding a constant fails compilation until every query classifies it.
 */
@ExportToTypeScript
@IndexValueClass
@NullMarked
public enum EExternalAnalysisProcessingStatus {

	/** The analysis was started but not yet uploaded */
	UPLOAD_PENDING,
	/** The case is in the process of being uploaded and is not merged into the {@link #STORED} state. */
	UPLOADED,
	/** Meaning that the case is stored but not in queue for processing yet. */
	STORED,
	/**
	 * This case is queued for processing but not yet processing. This state is set by the
	 * {@link ExternalAnalysisService} and exists only within memory.
	 */
	QUEUED,
	/** The case is active and is being processed at the moment */
	PROCESSING,
	/** The case was skipped, see {@code ExternalAnalysisService.isAnalysisPreferred} */
	SKIPPED,
	/** Processing completed normally. */
	PROCESSED,
	/** Processing failed. */
	FAILED,
	/** The folder on the disk is being deleted. */
	DELETING,
	/** The folder on the disk is already deleted, but this case entry still exists in the storage. */
	ARCHIVED,
	/** Analyses can be migrated between clusters. This state refers to activities while the analysis is being migrated */
	MIGRATING,
	/** This analysis was already assigned to the resource's partition during the migration */
	CLUSTERED,
	/** Analyses can be migrated between clusters. This state refers to activities when the analysis is at the target cluster.*/
	MIGRATED;

	/** Tests, if the case is still pending and should be moved to the {@link ExternalAnalysisService}. */
	public boolean isPending() {
		return switch (this) {
			// MIGRATING counts as pending, but CLUSTERED and MIGRATED do not, even though all
			// three belong to the migration.
			case UPLOAD_PENDING, UPLOADED, STORED, QUEUED, PROCESSING, MIGRATING -> true;
			case SKIPPED, PROCESSED, FAILED, DELETING, ARCHIVED, CLUSTERED, MIGRATED -> false;
		};
	}

	/**
	 * Checks if a revision can be reprocessed. This is not allowed for revisions that are not fully uploaded or that
	 * take part in a migration.
	 */
	public boolean isReanalyzable() {
		return switch (this) {
			// QUEUED and PROCESSING may be reanalyzed, whereas the upload states before QUEUED and
			// all migration states may not.
			case QUEUED, PROCESSING, SKIPPED, PROCESSED, FAILED, DELETING, ARCHIVED -> true;
			case UPLOAD_PENDING, UPLOADED, STORED, MIGRATING, CLUSTERED, MIGRATED -> false;
		};
	}

	/**
	 * Checks if a revision is done with the migration process.
	 */
	public boolean isMigrationDone() {
		return switch (this) {
			// MIGRATING is excluded because migration is still in progress in that state.
			case CLUSTERED, MIGRATED -> true;
			case UPLOAD_PENDING, UPLOADED, STORED, QUEUED, PROCESSING, SKIPPED, PROCESSED, FAILED, DELETING, ARCHIVED,
					MIGRATING -> false;
		};
	}

	/**
	 * Checks if a revision has some states relevant for the migration process (e.g. is currently migrating, or is already migrated).
	 */
	public boolean isMigrationStep() {
		return switch (this) {
			// The union of the in-progress migration state and the states where migration is done.
			case MIGRATING, CLUSTERED, MIGRATED -> true;
			case UPLOAD_PENDING, UPLOADED, STORED, QUEUED, PROCESSING, SKIPPED, PROCESSED, FAILED, DELETING, ARCHIVED ->
					false;
		};
	}
}
