/*
 * Reports the analysis progress of every project the caller can see, as a map from each project's
 * primary public ID to its progress descriptors. For each visible project it opens the
 * non-historized progress and repository log indices and passes both to the inherited descriptor
 * builder. Maintenance projects are skipped.
 */
package com.melnevo.service.system;

import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.progress.ProjectAnalysisProgressIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Analysis progress overview.
 * <p>
 * The names of the projects are the primary public IDs.
 */
@Path("api/analysis-progress")
public class GlobalAnalysisProgressService extends AnalysisProgressServiceBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the global analysis progress (for all projects). */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_RETRIEVE_GLOBAL_ANALYSIS_PROGRESS)
	@Operation(summary = "Get global analysis progress", description = "Retrieves the global analysis progress (for all projects).", tags = "System")
	public Map<String, List<AnalysisProgressDescriptor>> getGlobalAnalysisProgress() throws StorageException {
		// This is a HashMap, so the order of projects in the response is not defined.
		Map<String, List<AnalysisProgressDescriptor>> result = new HashMap<>();

		for (ProjectInfo project : getPermissions().getVisibleProjects()) {
			// Maintenance projects do not appear in the result at all, not even with an empty
			// list.
			if (SchedulingConstants.isMaintenance(project.getInternalId())) {
				continue;
			}

			// A storage failure for one project is logged and that project is left out of the map,
			// so the remaining projects are still reported.
			try {
				ProjectAnalysisProgressIndex progressIndex = getIndexLayer()
						.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, project);
				RepositoryLogIndex logIndex = getIndexLayer()
						.openNonHistorizedProjectIndex(RepositoryLogIndex.class, project);

				// The map is keyed by the primary public ID string. A project with no progress
				// entries that match a log entry still appears, with an empty list.
				result.put(project.getPrimaryPublicId().toString(),
						createProgressDescriptors(progressIndex, logIndex));
			} catch (StorageException e) {
				LOGGER.error("Error obtaining information for project " + project + ": " + e.getMessage(), e);
			}
		}

		return result;
	}
}
