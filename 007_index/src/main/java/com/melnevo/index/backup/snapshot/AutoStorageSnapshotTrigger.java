/*
 * Scheduled trigger that writes a storage snapshot to the option's location, resolved for the
 * current time. It then deletes older backups in that location until only the configured number
 * remain. The snapshot is written before the cleanup runs, and a cleanup failure is only logged.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Writes a snapshot backup of the current storage system.
 */
public class AutoStorageSnapshotTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		AutoStorageSnapshotOption option = getTriggeringOption(AutoStorageSnapshotOption.class);

		// The current time is passed in so that the output URI is built for this run.
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration,
				option.getStorageLocation(), ZonedDateTime.now());
		IBackupTarget backupTarget = StorageSnapshotBackupUtils
				.writeSnapshotBackup(backupLocationInfo.getOutputUri(), indexLayer);
		try {
			// If listing includes the snapshot just written, it counts toward the backups kept.
			deleteOldSnapshots(backupLocationInfo, backupTarget, option.backupsToKeep);
		} catch (IOException e) {
			// A failing clean-up is only logged and does not fail the trigger.
			LOGGER.error("Failed to clean up old backups: " + e.getMessage(), e);
		}
	}

	private static void deleteOldSnapshots(BackupLocationInfo backupLocationInfo, IBackupTarget backupTarget,
			int backupsToKeep) throws IOException {
		// A count of 0 or less means keep everything, so nothing is listed.
		if (backupsToKeep <= 0) {
			return;
		}

		List<BackupInfo> backupsInSameLocation = backupTarget.getBackupsInSameLocation(backupLocationInfo);
		// Example: with five backups listed and backupsToKeep 3, the first three in reverse
		// natural order stay and the last two are deleted.
		List<BackupInfo> backupsToDelete = backupsInSameLocation.stream().sorted(Comparator.reverseOrder())
				.skip(backupsToKeep).collect(Collectors.toList());
		// Skips the delete call when nothing exceeds the count.
		if (!backupsToDelete.isEmpty()) {
			backupTarget.deleteBackupsInSameLocation(backupsToDelete);
		}
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
