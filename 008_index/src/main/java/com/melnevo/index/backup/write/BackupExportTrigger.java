/*
 * Runs a backup export as a trigger. It opens the account and temporary-file indexes and resolves
 * a write target from the status's export options. A BackupWriter then streams the zip into the
 * target's output stream, the target is completed, and success is recorded on the status.
 * Cancellation and I/O failures are recorded as FAILURE on the same status, and only I/O failures
 * are logged.
 */
package com.melnevo.index.backup.write;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger which can perform a backup export.
 */
public class BackupExportTrigger
		extends StatusReportingTriggerBase<BackupExportStatus, BackupExportStatusIndex> {

	private static final Logger LOGGER = LogManager.getLogger();

	public BackupExportTrigger() {
		super(BackupExportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		ExternalAccountIndex accountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		TemporaryFileIndex fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
		try {
			// Checked before the target is resolved, so a cancellation requested earlier skips all
			// export work.
			verifyNotCanceled();
			IBackupTarget target = BackupTargetFactory
					.getWriteTarget(status.getBackupExportOptions().getBackupTarget(), accountIndex, fileIndex, LOGGER);
			BackupWriter backupWriter = new BackupWriter(
					new BackupWritingParameters(status.getBackupExportOptions(), indexLayer, lockProvider,
							getTemporaryDirectory(), instanceConfiguration), this);
			backupWriter.writeBackupZip(target.getOutputStream(), status);
			// Reached only if writeBackupZip returns normally, so a failed write never completes
			// the backup target.
			target.completeBackup();
			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed!");
		} catch (ExecutionCanceledException e) {
			// Not logged; the cancellation message becomes the status message.
			status.setStatusAndMessage(EBackupStatus.FAILURE, e.getMessage());
		} catch (IOException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Failed to write backup: " + e.getMessage());
			LOGGER.error("Failed to write backup", e);
		}
	}

	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE_PARALLEL;
	}
}
