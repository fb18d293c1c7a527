/*
 * Plugs an ArtifactoryRepositoryConnector, built from the inherited reportMappingSupport, into the
 * generic artifact store content updater.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;

public class ArtifactoryContentUpdater extends ArtifactStoreContentUpdaterBase<ArtifactoryRepositoryConnector> {

	/**
	 * reportMappingSupport is inherited, so superclass initialization has already run before this
	 * initializer builds the connector.
	 */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector(reportMappingSupport);

	@Override
	protected ArtifactoryRepositoryConnector getConnector() {
		return connector;
	}
}
