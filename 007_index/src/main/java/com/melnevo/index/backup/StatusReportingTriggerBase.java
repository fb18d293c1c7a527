package com.melnevo.index.backup;

import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base task for all tasks that want to report their status and execute a
 * potentially long-running operation
 */
public abstract class StatusReportingTriggerBase<STATUS_CLASS extends Serializable, INDEX extends IBackupStatusIndex<STATUS_CLASS> & IGlobalIndex>
		extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The status is written to the index at most once per this many seconds while the action runs,
	 * plus once after it ends.
	 */
	private static final long STATUS_UPDATE_PERIOD_SECONDS = 5;

	/** Class of the index to be used for reporting the status. */
	private final Class<INDEX> indexClass;

	/** The status index. */
	private INDEX statusIndex;

	/** The unique id of the status. */
	private String statusId;

	/** The status to update. */
	protected STATUS_CLASS status;

	/** The last status which was saved to the index. */
	private byte[] previousSerializedStatus = new byte[0];

	protected StatusReportingTriggerBase(Class<INDEX> indexClass) {
		this.indexClass = indexClass;
	}

	@Override
	public final void execute() throws Exception {
		statusIndex = indexLayer.openGlobalIndex(indexClass);
		statusId = jobDescriptor.getParameter();

		// Without a status id there is nothing to report to, so the action is not run at all.
		if (StringUtils.isEmpty(statusId)) {
			LOGGER.error("Could not find status id for this job!");
			return;
		}

		status = statusIndex.getStatus(statusId);

		if (status == null) {
			LOGGER.error("Could not find status description for id " + statusId);
			return;
		}

		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		// A single-threaded scheduler serializes the periodic updates, so updateStatus never runs
		// concurrently with itself from this scheduler.
		ScheduledFuture<?> statusUpdater = scheduler.scheduleAtFixedRate(this::updateStatus,
				STATUS_UPDATE_PERIOD_SECONDS, STATUS_UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS);
		try {
			performAction();
		} finally {
			// Cancel first, then write once more, so the final state of the status is always
			// persisted even when performAction throws.
			statusUpdater.cancel(true);
			updateStatus();
			scheduler.shutdown();
		}
	}

	/** Updates the status in the index. */
	private void updateStatus() {
		try {
			byte[] serialized = StorageUtils.serialize(status);
			// Comparing serialized bytes detects any change to the mutable status object, even one
			// made in place through the protected field.
			if (Arrays.equals(serialized, previousSerializedStatus)) {
				// do not update when status did not change to reduce disk write
				// flooding
				return;
			}
			previousSerializedStatus = serialized;

			statusIndex.setStatus(statusId, status);
		} catch (StorageException e) {
			// A failed write is only logged; the action keeps running and the next period retries.
			LOGGER.error("Failed to update status: " + e.getMessage(), e);
		}
	}

	/**
	 * Performs the actual work. The {@link #status} will be periodically
	 * updated.
	 */
	protected abstract void performAction() throws Exception;

}
