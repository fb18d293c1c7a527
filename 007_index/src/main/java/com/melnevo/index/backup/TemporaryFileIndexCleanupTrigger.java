package com.melnevo.index.backup;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Runs daily at 03:35 according to the cron expression.
 */
@PeriodicMaintenanceJob(cronExpression = "35 3 * * *")
public class TemporaryFileIndexCleanupTrigger extends MaintenanceTriggerBase {

	/**
	 * Files that have not been accessed for this duration are deleted. Files are accessed when they are created or
	 * read.
	 */
	private static final java.time.Duration TEMPORARY_FILE_KEEP_TIME = java.time.Duration.ofDays(7);

	@Override
	public void execute() throws Exception {
		TemporaryFileIndex temporaryFileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		cleanTemporaryFileIndex(temporaryFileIndex, DateTimeUtils.now());
	}

	/**
	 * Deletes files from temporary file index
	 *
	 * @param temporaryFileIndex temporary file index
	 * @param now                time to use as "now" to determine files that should be deleted
	 */
	@VisibleForTesting
	static void cleanTemporaryFileIndex(TemporaryFileIndex temporaryFileIndex, Instant now) throws StorageException {
		// The candidates are collected before any deletion, so the scan is not affected by the
		// removals.
		List<TemporaryFileIndex.TemporaryFileDescriptor> filesToDelete = temporaryFileIndex.listFiles().stream().filter(temporaryFileDescriptor -> {
			Duration age = Duration.between(temporaryFileDescriptor.lastAccessTime(), now);
			// Age is measured from the last access, and a file is deleted at exactly seven days. A
			// file still being written keeps lastAccessTime from its first flush, so writes alone
			// do not renew it.
			return age.compareTo(TEMPORARY_FILE_KEEP_TIME) >= 0;
		}).toList();

		for (TemporaryFileIndex.TemporaryFileDescriptor toDelete : filesToDelete) {
			temporaryFileIndex.deleteFile(toDelete.fileName());
		}
	}

}
