package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.ShortWorkerLog;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects maintenance worker error logs from the global log index, up to the configured end
 * timestamp, into a MaintenanceLogErrorsComparisonContribution.
 */
public class MaintenanceLogErrorsComparisonContributor extends GlobalComparisonContributorBase {

	/**
	 * Contributor name stored in each produced contribution, and therefore used as its
	 * accepted-deviation key.
	 */
	public static final String MAINTENANCE_WORKER_LOG_CONTRIBUTOR = "Maintenance Worker Log Errors";

	public MaintenanceLogErrorsComparisonContributor(IndexLayer indexLayer, long endTimestamp, boolean detailed) {
		super(indexLayer, endTimestamp, detailed);
	}

	@Override
	public MaintenanceLogErrorsComparisonContribution createComparisonInput() throws StorageException {
		// Reads only ERROR-level entries, from timestamp 0 up to endTimestamp, so both compared
		// instances cover the same time range.
		List<ShortWorkerLog> workerLogErrors = getGlobalStorageSystem()
				.<GlobalWorkerLogIndex>openGlobalIndex(GlobalWorkerLogIndex.class)
				.getEntries(LogIndexBase.EIndexLogLevel.ERROR, 0, endTimestamp);
		return new MaintenanceLogErrorsComparisonContribution(MAINTENANCE_WORKER_LOG_CONTRIBUTOR, workerLogErrors,
				detailed);
	}

}
