/*
 * Artifactory variant of the artifact store change retriever step. It supplies the base class with
 * an ArtifactoryRepositoryConnector and the name "Artifactory", and the step annotation carries
 * the parent-adjustment hint for previously forked commits.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

@AnalysisStep(hints = EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS)
public class ArtifactoryChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();
	/**
	 * Field initializers run in declaration order, so reportMappingSupport is already set when
	 * this connector is built. Swapping the two fields would pass null to the connector.
	 */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector(reportMappingSupport);

	@Override
	protected ArtifactoryRepositoryConnector getConnector() {
		return connector;
	}

	@Override
	protected String getConnectorName() {
		return "Artifactory";
	}

}
