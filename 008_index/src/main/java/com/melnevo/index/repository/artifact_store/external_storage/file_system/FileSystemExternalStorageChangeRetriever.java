/*
 * Connects the file system external storage to the shared artifact-store change retrieval step,
 * supplying a connector and a connector name. As in the persister, the connector is constructed
 * with this step's ReportMappingSupport instance, and both are exposed as step parameter objects.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.ReportMappingSupport;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverBase;

/**
 * Retrieves {@link DataSourceRevisionInfo commits} and their changed files.
 */
@AnalysisStep(hints = {
		EAnalysisStepParameter.COMMITS_NEED_PARENT_ADJUSTMENT_FOR_PREVIOUSLY_FORKED_COMMITS
})
public class FileSystemExternalStorageChangeRetriever extends ArtifactStoreChangeRetrieverBase {

	@StepParameterObject
	private final ReportMappingSupport reportMappingSupport = new ReportMappingSupport();
	@StepParameterObject
	private final FileSystemExternalStorageConnector connector = new FileSystemExternalStorageConnector(reportMappingSupport);

	@Override
	protected FileSystemExternalStorageConnector getConnector() {
		return connector;
	}

	@Override
	protected String getConnectorName() {
		// Fixed name handed to the base class for this connector kind.
		return "File System External Storage";
	}
}
