package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;

import org.solmerio.engine.persistence.store.StorageException;

/** Utility methods for all sap triggers. **/
public class AbapTriggerUtils {

	/**
	 * Returns {@code true} iff the maintenance worker is running in maintenance mode.
	 */
	public static boolean isInMaintenanceMode(IndexLayer indexLayer) throws StorageException {
		// Reads the current filter each call; nothing is cached here.
		WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
		ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
		ProjectSchedulingFilter.ESchedulingMode schedulingMode = projectSchedulingFilter.getSchedulingMode();
		// Only MAINTENANCE_ONLY counts; every other scheduling mode returns false.
		return schedulingMode == ProjectSchedulingFilter.ESchedulingMode.MAINTENANCE_ONLY;
	}
}
