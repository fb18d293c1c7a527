package com.melnevo.service.admin.compaction;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;

/**
 * Maintenance trigger meant to perform a full database compaction, if the storage system in use supports it. This
 * trigger runs on the full raw storage system, not on individual projects (see {@link ProjectDatabaseCleanupTrigger}
 * for removing orphaned data of a single project).
 */
public class DatabaseCompactionTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		// Checked again at execution time because the job may be scheduled by other means than the
		// service, which validates first.
		Optional<ICompactionCapability> capability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ICompactionCapability.class);

		if (capability.isPresent()) {
			capability.get().runFullCompaction();
		} else {
			// A missing capability is logged, not thrown, so the job ends without failing.
			LogManager.getLogger().error("The storage system in use does not support full database compaction.");
		}
	}
}
