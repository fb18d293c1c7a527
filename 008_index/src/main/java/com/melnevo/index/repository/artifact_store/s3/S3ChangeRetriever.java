/*
 * Retrieves changes for S3 connectors by handing the artifact-store retriever base an S3
 * connector. That connector shares its report-mapping support with this step.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

@AnalysisStep
public class S3ChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport;

	@StepParameterObject
	private final S3RepositoryConnector connector;

	public S3ChangeRetriever() {
		reportMappingSupport = new ReportMappingSupport();
		connector = new S3RepositoryConnector(reportMappingSupport);
	}

	/**
	 * Narrows the base return type to S3RepositoryConnector.
	 */
	@Override
	protected S3RepositoryConnector getConnector() {
		return connector;
	}

}
