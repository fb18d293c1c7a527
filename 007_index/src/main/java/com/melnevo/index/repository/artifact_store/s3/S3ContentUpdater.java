package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;

/** Updates the file content and timestamps of an S3-based artifact store. */
public class S3ContentUpdater extends ArtifactStoreContentUpdaterBase<S3RepositoryConnector> {

	/** The artifact store connector that is used to retrieve the content. */
	@StepParameterObject
	private final S3RepositoryConnector connector = new S3RepositoryConnector(reportMappingSupport);

	/**
	 * The connector is built with the report mapping support provided by the base class.
	 */
	@Override
	protected S3RepositoryConnector getConnector() {
		return connector;
	}
}
