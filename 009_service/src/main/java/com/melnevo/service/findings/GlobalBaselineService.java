/*
 * Serves GET on api/baselines and returns a map from project ID string to that project's
 * configured baselines, restricted to projects the caller may see. The public endpoint hands the
 * raw query IDs to a private helper. The helper first filters them through PermissionUtils, then
 * opens each remaining project's BaselineIndex and collects its baselines. Access control
 * therefore comes from this visibility filtering rather than from a declared permission.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Service used to return all configured baselines for the given or all visible projects.
 */
@Path("api/baselines")
public class GlobalBaselineService extends ApiBase {

	/**
	 * Get all configured baselines for the given or all visible projects.
	 */
	@GET
	@Operation(
			summary = "Get all baselines",
			description = "Returns a list of all configured baselines for the given projects or for all visible " +
					"projects if no project ID is given.",
			tags = { "Baselines" }
	)
	@RequiresNoPermission(
			description = "No permissions needed, as the service checks if all listed projects are visible to the user."
	)
	public Map<String, List<BaselineInfo>> getBaselines(@QueryParam("project") List<String> projectIds) throws StorageException {
		return getAllBaselinesByProjects(projectIds);
	}

	private Map<String, List<BaselineInfo>> getAllBaselinesByProjects(List<String> projectIds) throws StorageException {
		// The requested IDs are wrapped as public project IDs and narrowed to those visible under
		// the caller's permissions; as documented, omitting the project parameter yields all
		// visible projects.
		List<? extends IProjectId> projects =
				PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(), getPermissions(), PublicProjectId.of(projectIds));
		// If no project is visible, an empty map is returned before any project storage is opened.
		if (projects.isEmpty()) {
			return new HashMap<>();
		}

		Map<String, List<BaselineInfo>> baselinesByProject = new HashMap<>();
		for (IProjectId project : projects) {
			// The index is opened with a null second argument, and the result is cast to
			// BaselineIndex.
			BaselineIndex baselineIndex =
					(BaselineIndex) serviceInfo.getProjectStorageSystem(project)
							.openProjectIndex(BaselineIndex.class, null);
			// Each entry is keyed by the project's string form and holds every baseline from that
			// project's index.
			baselinesByProject.put(project.toString(), baselineIndex.getAllBaselines());
		}

		return baselinesByProject;
	}
}
