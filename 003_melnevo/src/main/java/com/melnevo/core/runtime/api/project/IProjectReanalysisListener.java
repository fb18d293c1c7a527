package com.melnevo.core.runtime.api.project;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.spi.IMelnevoService;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Listener interface for notifications about projects that completed a reanalysis.
 */
public interface IProjectReanalysisListener extends IMelnevoService {

	/**
	 * Will be called when a reanalysis is completed for a project. The index layer would contain up-to-date findings.
	 * 
	 * @param projectId the project id
	 * @param indexLayer the up-to-date index layer
	 */
	void onReanalysisCompleted(InternalProjectId projectId, IndexLayer indexLayer) throws StorageException;

}
