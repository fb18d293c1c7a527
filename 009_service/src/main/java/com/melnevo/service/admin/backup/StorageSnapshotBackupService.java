/*
 * Lets an administrator check whether the raw storage system offers snapshot backups, and start
 * one toward a target URI. Both methods look up the snapshot capability on the index layer's raw
 * storage provider. Starting a backup only validates the request and queues a maintenance trigger,
 * then redirects to the system page, so the snapshot is written later by a worker.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Exposes an API to trigger a storage snapshot backup
 */
@Path("api/storage-snapshot")
public class StorageSnapshotBackupService extends ApiBase implements SnapshotBackupServiceApi {

	/** Standard logger */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public boolean isSnapshotBackupSupported() {
		return serviceInfo.getIndexLayer()
				.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.isPresent();
	}

	@Override
	public Response triggerSnapshotBackup(String targetUri) throws StorageException {
		IStorageSystemProvider rootStorageSystem = serviceInfo.getIndexLayer().getRawStorageSystemProvider();

		// The capability is checked before the URI, so a storage without snapshot support answers
		// 400 even when the URI is missing too; the capability object itself is not used.
		rootStorageSystem.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new BadRequestException("Storage system does not support snapshot backups!"));

		if (StringUtils.isEmpty(targetUri)) {
			throw new BadRequestException("Missing target URI for storage snapshot backup!");
		}

		LOGGER.warn("Attemption to store a storage snapshot at " + targetUri
				+ ". Please check the worker log for progress and possible errors.");

		// Schedules StorageSnapshotExportTrigger with the URI as its argument and the user's full
		// name in the reason; the export's success or failure appears only in the worker log, not
		// in this response.
		ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(StorageSnapshotExportTrigger.class, targetUri,
				"Scheduled by service call via user " + getUser().getFullName(), getIndexLayer());

		return createRedirectResponseBuilder("system.html").build();
	}
}
