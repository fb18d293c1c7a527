/*
 * Connects the file system external storage to the shared artifact-store change persistence step
 * by handing it a connector. The connector is built with this step's own ReportMappingSupport.
 * Both fields are marked as step parameter objects, so the mapping instance the connector uses is
 * also the one exposed as a step parameter.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangePersisterBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorBase;

/**
 * Change persister for the file system external storage.
 */
@AnalysisStep(hints = {
		EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS
})
public class FileSystemExternalStorageChangePersister extends ArtifactStoreChangePersisterBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();
	@StepParameterObject
	private final FileSystemExternalStorageConnector connector = new FileSystemExternalStorageConnector(reportMappingSupport);

	@Override
	protected ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector() {
		return connector;
	}
}
