/*
 * Maintenance trigger that writes a storage snapshot backup to the location given as the job
 * parameter, without any cleanup of older backups.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Exports a snapshot of the raw storage system.
 */
public class StorageSnapshotExportTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws SolmeRioException {
		StorageSnapshotBackupUtils.writeSnapshotBackup(jobDescriptor.getParameter(), indexLayer);
	}
}
