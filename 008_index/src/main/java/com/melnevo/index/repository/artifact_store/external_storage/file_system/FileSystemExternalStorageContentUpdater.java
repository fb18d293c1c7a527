/*
 * Content update step for the file system backend that supplies its own connector to the base
 * updater logic.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system;

import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;

public class FileSystemExternalStorageContentUpdater
		extends ArtifactStoreContentUpdaterBase<FileSystemExternalStorageConnector> {

	/**
	 * Marked as a step parameter object, so the nested repository info is filled from the same
	 * step parameters.
	 */
	@StepParameterObject
	private final FileSystemExternalStorageConnector connector = new FileSystemExternalStorageConnector(reportMappingSupport);

	@Override
	protected FileSystemExternalStorageConnector getConnector() {
		return connector;
	}
}
