/*
 * Runs a scheduled backup of the global data and every project into the location configured on the
 * triggering option, then optionally prunes older backups and records success metrics. The
 * location is resolved once with the current time, so its placeholders expand to a single URI that
 * is used for both writing and cleanup. A target is obtained through BackupTargetFactory, filled
 * by BackupWriter and finalized with completeBackup before any cleanup runs. I/O, engine and
 * cancellation failures are logged rather than rethrown, so the scheduler sees a normal return.
 */
package com.melnevo.index.backup;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;

import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.model.snapshots.Unit;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;

/**
 * Trigger for automatically creating backups of all projects and the global data of a Melnevo instance and storing
 * them in a local file or a remote location.
 */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/**
	 * Incremented only at the end of a run that wrote, completed and optionally cleaned up without
	 * error, so failed runs are not counted.
	 */
	private static final Counter AUTO_BACKUP_RUNS_COUNTER = Counter.builder().help("Number of times the AutoBackupTrigger has run.").name("auto_backup_total")
			.register();

	private static final Gauge LAST_SUCCESS_TIMESTAMP = Gauge.builder().
			name("auto_backup_last_success_timestamp")
			.unit(Unit.SECONDS).help("Epoch timestamp of the last successful auto-backup.").register();

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		// Test mode returns before the option is read, so no target is opened and no metric
		// changes.
		if (EFeatureToggle.ENABLE_TEST_MODE.isEnabled()) {
			LOGGER.info("Skipping {} as test mode is enabled", getClass().getSimpleName());
			return;
		}
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		// One timestamp for the whole run keeps the expanded '%t' file name identical between the
		// write target and the cleanup step.
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration,
				option.getStorageLocation(), ZonedDateTime.now());
		try {
			IBackupTarget target = getBackupTarget(backupLocationInfo);

			BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true);

			new BackupWriter(
					new BackupWritingParameters(exportOptions, indexLayer, lockProvider, getTemporaryDirectory(),
							instanceConfiguration), this)
					.writeBackupZip(target.getOutputStream(), new BackupExportStatus(exportOptions));

			// Must follow the ZIP write, since the target finalizes whatever was streamed into its
			// output; cleanup runs afterwards and so only after the new backup is in place.
			target.completeBackup();

			if (option.isBackupCleanupActive()) {
				new BackupCleaner(option, ZonedDateTime.now(), ZoneId.systemDefault())
						.cleanupBackups(backupLocationInfo, target);
			}
			AUTO_BACKUP_RUNS_COUNTER.inc();
			// Stored as whole epoch seconds, matching the gauge's declared unit.
			LAST_SUCCESS_TIMESTAMP.set(DateTimeUtils.now().getEpochSecond());
		} catch (IOException | SolmeRioException | ExecutionCanceledException e) {
			// The whole location info is logged so the resolved destination shows up in the error
			// message.
			LOGGER.error("Failed to create backup file {}: {}", backupLocationInfo, e.getMessage(), e);
		}
	}

	private @NonNull IBackupTarget getBackupTarget(
			BackupLocationInfo backupLocationInfo) throws StorageException {
		ExternalAccountIndex externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		return BackupTargetFactory.getWriteTarget(backupLocationInfo.getOutputUri(), externalAccountIndex,
				fileIndex, LOGGER);
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
