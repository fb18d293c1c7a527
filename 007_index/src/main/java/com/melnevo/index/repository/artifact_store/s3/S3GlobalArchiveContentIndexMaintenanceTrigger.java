/*
 * Runs the shared archive-content index maintenance for S3 connectors once an hour, at minute 0
 * per the cron expression. It supplies the generic base with the S3 project archive index and the
 * S3 global content index.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexMaintenanceTriggerBase;

import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class S3GlobalArchiveContentIndexMaintenanceTrigger extends
		GlobalArchiveContentIndexMaintenanceTriggerBase<S3ArchiveIndex, S3GlobalArchiveContentIndex> {

	@Override
	public Set<String> getWriteStores() {
		// Adds the global content index name to the base's write stores, so the job is allowed to
		// write it alongside the base's stores.
		return CollectionUtils.unionSet(super.getWriteStores(),
				Collections.singletonList(S3GlobalArchiveContentIndex.INDEX_NAME));
	}

	@Override
	protected S3ArchiveIndex openProjectArchiveIndex(ProjectStorageSystem projectStorageSystem,
													 ConnectorConfiguration connector) throws StorageException {
		// Each project's archive index is opened by the connector's identifier, matching the
		// per-connector name it was created under.
		return S3ArchiveIndex.open(projectStorageSystem, connector.getIdentifier());
	}

	@Override
	protected S3GlobalArchiveContentIndex openGlobalArchiveContentIndex()
			throws StorageException {
		return indexLayer.openGlobalIndex(S3GlobalArchiveContentIndex.class);
	}
}
