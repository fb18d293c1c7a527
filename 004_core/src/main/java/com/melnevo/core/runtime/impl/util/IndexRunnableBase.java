/*
 * Prepares a runnable for embedded use. runEmbedded first records the lock provider. It then opens
 * the global storage system of the given index layer to get the worker and project indexes. Only
 * after that does it call the subclass hook startDemons, so demons can rely on all four fields
 * being set.
 */
package com.melnevo.core.runtime.impl.util;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.impl.worker.WorkerIndex;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for Runnable use by workers and clients. Handles set up of the low-level demons.
 */
public abstract class IndexRunnableBase {
	private static final Logger LOGGER = LogManager.getLogger();

	protected IndexLayer indexLayer;
	protected WorkerIndex workerIndex;
	protected ProjectIndex projectIndex;

	protected ILockProvider lockProvider;

	public void runEmbedded(IndexLayer indexLayer, ILockProvider lockProvider) throws StorageException {
		this.lockProvider = lockProvider;
		// If opening either index throws StorageException, the exception propagates before
		// startDemons runs, and the success message is not logged.
		setRootStorageSystem(indexLayer);
		startDemons();

		LOGGER.info("Successfully started " + this.getClass().getSimpleName());
	}

	/** Opens the index files in the given partition. */
	private void setRootStorageSystem(IndexLayer indexLayer) throws StorageException {
		this.indexLayer = indexLayer;

		// Both indexes are opened from this one global storage system.
		GlobalStorageSystem globalPartition = this.indexLayer.openGlobalStorageSystem();
		workerIndex = globalPartition.openGlobalIndex(WorkerIndex.class);
		projectIndex = globalPartition.openGlobalIndex(ProjectIndex.class);
	}

	/**
	 * Starts all low-level demons
	 */
	protected abstract void startDemons();
}
