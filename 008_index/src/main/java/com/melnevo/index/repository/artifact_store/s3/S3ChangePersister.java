/*
 * Persists changes for S3 connectors by handing the shared artifact-store persister base an S3
 * connector. The step hint asks that parents be adjusted for commits that were forked earlier.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangePersisterBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

@AnalysisStep(hints = EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS)
public class S3ChangePersister extends ArtifactStoreChangePersisterBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport;

	@StepParameterObject
	private final S3RepositoryConnector connector;

	/**
	 * The connector is built with the same report-mapping support held in the field, so both step
	 * parameter objects share one mapping instance.
	 */
	public S3ChangePersister() {
		reportMappingSupport = new ReportMappingSupport();
		connector = new S3RepositoryConnector(reportMappingSupport);
	}

	@Override
	protected ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector() {
		return connector;
	}

}
