/*
 * Analysis step that plugs an S3 connector into the artifact-store change retrieval of its base
 * class, supplying the connector instance and the connector name "S3"; the connector and its
 * report mapping support are exposed as step parameter objects.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

/** Connects to an S3 bucket and retrieves artifact meta-data with that. */
@AnalysisStep(hints = {
	EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS
})
public class S3ChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();

	// Field initializers run in declaration order, so reportMappingSupport is already set when
	// this connector is built from it.
	@StepParameterObject
	private final S3RepositoryConnector connector = new S3RepositoryConnector(reportMappingSupport);

	@Override
	protected S3RepositoryConnector getConnector() {
		return connector;
	}

	@Override
	protected String getConnectorName() {
		return "S3";
	}
}
