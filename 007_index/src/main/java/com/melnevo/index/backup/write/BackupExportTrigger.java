/*
 * Runs one backup export. It opens the credentials and temporary-file indexes, resolves the write
 * target named in the stored options, streams the backup ZIP into that target and marks the target
 * complete, then records success or failure in the status inherited from the base class.
 * Cancellation and I/O errors end as FAILURE statuses instead of propagating. A StorageException,
 * for example from opening an index, is not caught and leaves this method.
 */
package com.melnevo.index.backup.write;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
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
 * Status-reporting trigger for the backup export.
 */
public class BackupExportTrigger extends StatusReportingTriggerBase<BackupExportStatus, BackupExportStatusIndex> {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 */
	public BackupExportTrigger() {
		super(BackupExportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		ExternalCredentialsIndex credentialsIndex = indexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);
		TemporaryFileIndex temporaryFileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);

		try {
			// This check runs before the target is resolved, so an early cancel skips target
			// creation and all writing.
			verifyNotCanceled();

			IBackupTarget backupTarget = BackupTargetFactory
					.getWriteTarget(status.getBackupExportOptions().getBackupTarget(), credentialsIndex,
							temporaryFileIndex, LOGGER);
			BackupWriter backupWriter = new BackupWriter(
					new BackupWritingParameters(status.getBackupExportOptions(), indexLayer, lockProvider,
							getTemporaryDirectory(), instanceConfiguration), this);
			backupWriter.writeBackupZip(backupTarget.getOutputStream(), status);
			// Reached only after writeBackupZip returns normally, so a failed or canceled write
			// never completes the target.
			backupTarget.completeBackup();
			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed!");
		} catch (ExecutionCanceledException e) {
			// Only the exception message is stored here; unlike the I/O case below, nothing is
			// logged.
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
