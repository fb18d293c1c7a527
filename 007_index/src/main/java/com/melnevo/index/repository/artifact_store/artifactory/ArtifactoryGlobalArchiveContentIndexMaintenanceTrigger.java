/*
 * Periodic maintenance job for the Artifactory global archive content index, whose five-field cron
 * expression fires at minute zero of every hour. It gives the base trigger two openers: one for
 * the global index through the index layer, and one for each connector's project archive index,
 * named from the connector identifier with the same createIndexName call the descriptor uses to
 * create that index.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexMaintenanceTriggerBase;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger which removes revisions of the Artifactory global archive content index that don't exist anymore on Artifactory.
 */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class ArtifactoryGlobalArchiveContentIndexMaintenanceTrigger extends
        GlobalArchiveContentIndexMaintenanceTriggerBase<ArtifactoryArchiveIndex, ArtifactoryGlobalArchiveContentIndex> {

	@Override
	public Set<String> getWriteStores() {
		// Adds the global archive content store to the inherited write stores; because this is a
		// set union, a name already present in the base set is kept only once.
		return CollectionUtils
				.unionSet(super.getWriteStores(), new Collection[] { Collections.singletonList("artifactory-global-archive-content") });
	}

	@Override
	protected ArtifactoryGlobalArchiveContentIndex openGlobalArchiveContentIndex() throws StorageException {
		return (ArtifactoryGlobalArchiveContentIndex) indexLayer.openGlobalIndex(ArtifactoryGlobalArchiveContentIndex.class);
	}

	@Override
	protected ArtifactoryArchiveIndex openProjectArchiveIndex(ProjectStorageSystem projectStorageSystem,
															  ConnectorConfiguration connectorConfiguration)
			throws StorageException {
		return (ArtifactoryArchiveIndex) projectStorageSystem.openProjectIndex(ArtifactoryArchiveIndex.class, ArtifactoryArchiveIndex.createIndexName(connectorConfiguration.getIdentifier()), null);
	}
}
