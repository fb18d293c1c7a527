/*
 * Gathers the .NET program versions of several projects in one response, keyed by project id. The
 * requested ids are narrowed to the projects the caller can see, which is why the endpoint itself
 * needs no permission. Each remaining project's DotNetVersionIndex is then read through its own
 * project storage system.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Endpoint to fetch the uploaded dot net versions for multiple projects. If no project ID is specified, it fetches all
 * the projects that the user has access to.
 */
@Path("api/dot-net-versions")
public class GlobalDotNetVersionService extends ApiBase {

	@GET
	@Operation(summary = "Get .NET versions", description = "Returns a list of all versions known by uploaded PDBs for the given projects or for all visible projects if no project ID is given.", tags = "Project")
	@RequiresNoPermission(description = "No permissions needed, as the service checks if all listed projects are visible to the user.")
	public Map<String, List<DotNetVersionInfo>> getDotNetVersions(@QueryParam("project") List<String> projectIds)
			throws StorageException {
		return this.getAllDotNetVersionsByProjects(projectIds);
	}

	private Map<String, List<DotNetVersionInfo>> getAllDotNetVersionsByProjects(List<String> projectIds)
			throws StorageException {
		// The permission check happens here: ids the caller cannot see are left out of the result.
		List<? extends IProjectId> projects = PermissionUtils
				.getVisibleProjectIds(getGlobalStorageSystem(), getPermissions(), PublicProjectId.of(projectIds));

		// If no project is visible, the response is an empty map.
		if (projects.isEmpty()) {
			return new HashMap<>();
		}

		Map<String, List<DotNetVersionInfo>> dotNetVersionsByProject = new HashMap<>();

		for (IProjectId project : projects) {
			// Projects without the version index are left out of the map entirely, not mapped to
			// an empty list as DotNetVersionService does.
			if (!serviceInfo.getProjectStorageSystem(project).hasIndex("dot-net-program-versions")) {
				continue;
			}

			// Goes through each project's own storage system because this service is not bound to
			// a single project.
			DotNetVersionIndex dotNetVersionIndex = (DotNetVersionIndex) serviceInfo.getProjectStorageSystem(project).openProjectIndex(DotNetVersionIndex.class, null);
			// The map key is the project id's string form, and the value holds one
			// DotNetVersionInfo per stored version.
			dotNetVersionsByProject.put(project.toString(), dotNetVersionIndex.getAllVersions().map(DotNetVersionInfo::new));
		}

		return dotNetVersionsByProject;
	}
}
