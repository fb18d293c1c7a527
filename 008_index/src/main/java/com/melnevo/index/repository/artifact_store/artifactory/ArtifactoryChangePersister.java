/*
 * Supplies the Artifactory connector to the generic artifact-store change persister. The base
 * class does the work and asks this subclass only for the connector.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangePersisterBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

/**
 * Change persister for Artifactory repositories. Implemented as extension of
 * {@link ArtifactStoreChangePersisterBase}, using a single connector instance.
 */
@AnalysisStep(hints = EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS)
public class ArtifactoryChangePersister extends ArtifactStoreChangePersisterBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	/**
	 * The connector shares the ReportMappingSupport instance declared just above, so this field
	 * must stay below it.
	 */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector(reportMappingSupport);

	@Override
	protected ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector() {
		return connector;
	}

}
