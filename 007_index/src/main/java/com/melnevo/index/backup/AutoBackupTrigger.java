/*
 * Runs on the AutoBackupOption schedule and writes a backup ZIP containing global data and all
 * projects to the configured target. When any retention setting is active, it then prunes older
 * backups at the same location. The target is resolved through the global external credentials and
 * temporary file indexes. Write and cleanup failures of the caught kinds are logged and not
 * rethrown.
 */
package com.melnevo.index.backup;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;

import io.prometheus.metrics.core.metrics.Counter;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This trigger creates new backups and removes backups stored before that are
 * considered "old" according to the settings in the
 * {@link AutoBackupOption}.
 */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/**
	 * This counter is incremented as the last step of the try block, so it counts only runs in
	 * which both writing and cleanup finished without one of the caught exceptions.
	 */
	private static final Counter AUTO_BACKUP_RUNS_COUNTER = Counter.builder()
			.help("Number of times the " + AutoBackupTrigger.class.getSimpleName() + " has run.").name("auto_backup_total")
			.register();

	/** logger */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// In test mode no backup is written and the counter is left unchanged.
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			LOGGER.info("Skipping " + this.getClass().getSimpleName() + " as test mode is enabled");
			return;
		}
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		// The location is built once with the current time, and this same instance is later passed
		// to the cleaner.
		BackupLocationInfo backupLocation = new BackupLocationInfo(instanceConfiguration,
				option.getStorageLocation(), ZonedDateTime.now());

		try {
			IBackupTarget target = getBackupTarget(backupLocation);
			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true);
			new BackupWriter(
					new BackupWritingParameters(exportOptions, indexLayer, lockProvider, getTemporaryDirectory(),
							instanceConfiguration),
					this).writeBackupZip(target.getOutputStream(), new BackupExportStatus(exportOptions));
			// completeBackup runs only after writeBackupZip has returned, so the target is
			// finalized once all data is written. Cleanup starts only after that.
			target.completeBackup();

			if (option.isBackupCleanupActive()) {
				// Cleanup takes a fresh timestamp and the system default time zone for its
				// retention windows.
				new BackupCleaner(option, ZonedDateTime.now(), ZoneId.systemDefault())
						.cleanupBackups(backupLocation, target);
			}
			AUTO_BACKUP_RUNS_COUNTER.inc();
		} catch (IOException | SolmeRioException | ExecutionCanceledException e) {
			// This catch covers both writing and cleanup, so a cleanup failure is logged the same
			// way as a write failure and the counter is skipped.
			LOGGER.error("Failed to create backup file " + backupLocation + ": " + e.getMessage(), e);
		}
	}

	private @NonNull IBackupTarget getBackupTarget(BackupLocationInfo backupLocation) throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);
		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);

		IBackupTarget target = BackupTargetFactory.getWriteTarget(backupLocation.getOutputUri(),
				externalCredentialsIndex,
				fileIndex, LOGGER);
		return target;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		// Reports this trigger as expensive to the scheduling framework.
		return ETriggerCost.EXPENSIVE;
	}

}
