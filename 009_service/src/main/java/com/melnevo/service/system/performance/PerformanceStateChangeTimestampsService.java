/*
 * Returns one project's analysis state change timestamps as a map keyed by analysis state, guarded
 * only by that project's VIEW permission.
 */
package com.melnevo.service.system.performance;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.performance.PerformanceIndexBase;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Map;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Provides the analysis state change timestamps of a single project. */
@Path("api/debug/performance/state/timestamps/{project}")
public class PerformanceStateChangeTimestampsService extends PerformanceDataDownloadServiceBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get state change timestamps", description = "Allows getting the timestamps for the different analysis states.")
	public Map<EAnalysisState, Long> getStateChangeTimestamps(@PathParam("project") String project)
			throws StorageException {
		// The path segment becomes a project id via IProjectId.getInstance. That project's
		// performance index is opened on the inherited index layer, and its map is returned as is.
		return PerformanceIndexBase.open(getIndexLayer(), IProjectId.getInstance(project)).getStateChangeTimestamps();
	}

}
