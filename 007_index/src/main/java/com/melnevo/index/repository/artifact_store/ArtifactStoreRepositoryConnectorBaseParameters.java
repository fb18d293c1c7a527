package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;

/**
 * Holds parameters passed from the connectors to the connections.
 */
public class ArtifactStoreRepositoryConnectorBaseParameters {

	/**
	 * Index for tracking which archive paths have already been migrated.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private MigratedArchivePathsIndex migratedArchivePathsIndex;

	public MigratedArchivePathsIndex getMigratedArchivePathsIndex() {
		return migratedArchivePathsIndex;
	}

}
