package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;

import java.util.concurrent.TimeUnit;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Maintenance trigger that prunes outdated contents from the global archive content index.
 */
public abstract class GlobalArchiveContentIndexMaintenanceTriggerBase<T extends ArchiveIndexBase, S extends GlobalArchiveContentIndexBase> extends MaintenanceTriggerBase {

	/** The cache duration for archives in the global index in milliseconds, configured in hours. */
	private static final long CACHE_DURATION = TimeUnit.HOURS
			.toMillis(Integer.getInteger("com.melnevo.archive-cache.max-duration-hours", 48));

	/**
	 * The cache size for the archive index storing extracted archives in bytes, configured in GB.
	 */
	private static final long MAX_CONTENT_SIZE_BYTES = Long.getLong("com.melnevo.archive-cache.max-size-gb", 10)
			* 1024
			* 1024
			* 1024;

	@Override
	public void execute() throws Exception {
		S contentIndex = openGlobalArchiveContentIndex();
		// Entries last accessed more than CACHE_DURATION ago are removed even when the size limit
		// is not reached.
		contentIndex.pruneIndex(MAX_CONTENT_SIZE_BYTES, System.currentTimeMillis() - CACHE_DURATION);
	}

	/** Opens a version of {@link ArchiveIndexBase} for the given {@link ProjectStorageSystem}. */
	protected abstract T openProjectArchiveIndex(ProjectStorageSystem storageSystem,
			ConnectorConfiguration connectorConfiguration) throws StorageException;

	/** Opens a version of {@link GlobalArchiveContentIndexBase} used for the concrete connector implementation. */
	protected abstract S openGlobalArchiveContentIndex() throws StorageException;

}
