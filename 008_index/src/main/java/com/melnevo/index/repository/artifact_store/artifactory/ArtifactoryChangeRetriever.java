package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

/**
 * Change retriever for Artifactory repositories. Implemented as extension of
 * {@link ArtifactStoreChangeRetrieverBase}, using a single connector instance.
 */
public class ArtifactoryChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	/**
	 * This instance is shared with the connector below, as in the change persister.
	 */
	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector(reportMappingSupport);

	@Override
	protected ArtifactoryRepositoryConnector getConnector() {
		return connector;
	}

}
