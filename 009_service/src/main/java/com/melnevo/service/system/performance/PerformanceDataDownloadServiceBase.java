package com.melnevo.service.system.performance;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.service.base.ApiBase;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Superclass for services offering CSV generation of the performance data. */
public abstract class PerformanceDataDownloadServiceBase extends ApiBase {

	/** CSV separator */
	protected static final String SEPARATOR = ";";

	/**
	 * Open the performance indexes of all projects (including the maintenance jobs "dummy"
	 * project).
	 */
	protected PairList<PublicProjectId, PerformanceIndexBase> openPerformanceIndexes() throws StorageException {
		// This uses the index layer of the current request context.
		return openPerformanceIndexes(this.getIndexLayer());
	}

	/**
	 * Open the performance indexes of all projects (including the maintenance jobs "dummy"
	 * project).
	 */
	public static PairList<PublicProjectId, PerformanceIndexBase> openPerformanceIndexes(IndexLayer indexLayer)
			throws StorageException {
		PairList<PublicProjectId, PerformanceIndexBase> result = new PairList<>();

		// The maintenance project is added first under its public name, even though it is not a
		// regular project.
		result.add(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME,
				PerformanceIndexBase.open(indexLayer, SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID));

		for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
			// Projects that are being deleted or reanalyzed are skipped, so that their indexes are
			// not opened while they change.
			if (!project.isDeletingOrReanalyzing()) {
				result.add(project.getPrimaryPublicId(),
						PerformanceIndexBase.open(indexLayer, project.getInternalId()));
			}
		}
		return result;
	}

}
