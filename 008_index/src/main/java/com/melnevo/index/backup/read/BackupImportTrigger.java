/*
 * Runs a backup import as a status-reporting trigger: it opens the global account and temporary
 * file indexes, then walks the import URIs from the options in order, resolving each to a backup
 * target and passing its ZIP contents to BackupReader. A cancellation or any other throwable is
 * caught per URI and recorded in the status, and the loop goes on with the next URI. When the
 * options ask for it, the input files are deleted afterwards, even if the import threw.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.EStartableComponent;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.instance.BackupImportCanceledException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Trigger that imports the backups from all import URIs given in the backup import options.
 */
public class BackupImportTrigger extends StatusReportingTriggerBase<BackupImportStatus, BackupImportStatusIndex> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** {@link ExternalAccountIndex} used to resolve the backup targets */
	private ExternalAccountIndex externalAccountIndex;

	/** {@link TemporaryFileIndex} used to resolve the backup targets */
	private TemporaryFileIndex fileIndex;

	public BackupImportTrigger() {
		super(BackupImportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		// The finally block runs the deletion whether performImport returns or an exception
		// escapes, including a StorageException from opening the indexes.
		try {
			// Both fields must be set before performImport and deleteInputFiles, which hand them
			// to BackupTargetFactory.
			externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
			fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			performImport();
		} finally {
			if (status.getBackupImportOptions().isDeleteAfterImport()) {
				deleteInputFiles();
			}
		}
	}

	private void performImport() {
		// One parameters object is built up front and shared by the imports of every URI.
		BackupReadingParameters parameters = new BackupReadingParameters(
				status.getBackupImportOptions(), indexLayer, getTemporaryDirectory(), lockProvider,
				instanceConfiguration
		);

		status.setStatusMessage("Running backup import...");
		for (String importUrl : status.getBackupImportOptions().getImportUris()) {
			try {
				// Called once per URI, before its target is resolved.
				verifyNotCanceled();
				// Passes the trigger and status::setStatusMessage after the credentials and
				// logger, the same order in which InstanceBackupTarget's constructor takes its
				// cancelable and progress listener.
				IBackupTarget backupTarget = BackupTargetFactory.getReadTarget(importUrl, externalAccountIndex,
						fileIndex, status.getBackupImportOptions().getInstanceCredentials(), LOGGER, this,
						status::setStatusMessage);
				// Try-with-resources closes the ZIP file after each import, also when BackupReader
				// throws.
				try (ZipFile backupFile = new ZipFile(backupTarget.getReadChannel(), "unknown")) {
					BackupReader.importBackupData(backupFile, parameters, status, this, getParallelTaskExecutor());
				}
			} catch (ExecutionCanceledException | BackupImportCanceledException e) {
				status.setStatusAndMessage(EBackupStatus.FAILURE, "Backup import was canceled.");
			} catch (Throwable t) {
				handleFatalImportError(importUrl, t);
			}
		}

		// Runs once after all URIs, whatever their outcome.
		status.finish();
	}

	/**
	 * Deletes the backup ZIP files corresponding to the {@code importUris} that are specified in the backup import
	 * options.
	 */
	private void deleteInputFiles() {
		for (String importUrl : status.getBackupImportOptions().getImportUris()) {
			try {
				// Uses the factory overload without credentials, cancelable or listener; a failed
				// delete is only logged, so the remaining files are still tried.
				BackupTargetFactory.getReadTarget(importUrl, externalAccountIndex, fileIndex, LOGGER).deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				LOGGER.error("Failed to delete {}", importUrl, e);
			}
		}
	}

	/**
	 * Reports a fatal import error and marks all project imports that are still in progress as failed.
	 */
	private void handleFatalImportError(String importUrl, Throwable t) {
		String message = "Failed to import from URL " + importUrl + ": " + t.toString();
		status.error(message);
		LOGGER.error(message, t);
		status.setStatus(EBackupStatus.FAILURE);
		// Only entries still IN_PROGRESS switch to FAILURE; projects that already finished keep
		// their status.
		for (BackupImportStatus.ImportProgress importProgress : status.getProjectProgress()) {
			if (importProgress.getStatus() == EBackupStatus.IN_PROGRESS) {
				importProgress.setStatusMessage("Aborted due to fatal error");
				importProgress.setStatus(EBackupStatus.FAILURE);
			}
		}
		// A file: URI in cloud mode adds a second error hinting that the file may not be visible
		// on every node.
		if (importUrl.startsWith("file:") && EStartableComponent.isCloudMode()) {
			status.error(
					"Seems like this instance uses cloud deployment. In this case, either a shared directory between the nodes must be present or remote URLs (e.g. S3) must be used. Check the user guide for details.");
		}
	}

}
