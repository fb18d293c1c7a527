/*
 * Read-only endpoints that list the .NET program versions recorded for one project, or look up the
 * commit of one version. Both methods first check that the "dot-net-program-versions" project
 * index exists. They then open DotNetVersionIndex without a history option and wrap its entries in
 * DotNetVersionInfo.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/dot-net-versions")
public class DotNetVersionService extends ApiBase {

	@GET
	@Operation(summary = "Get .NET versions", description = "Returns a list of all versions of a project known by uploaded PDBs.", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<DotNetVersionInfo> getAllVersions() throws StorageException {
		// A project without this index has no uploaded versions, so an empty list is returned
		// instead of opening an index that is not there.
		if (!projectIndexExists("dot-net-program-versions")) {
			return CollectionUtils.emptyList();
		}

		DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
		// Each stored version becomes one DotNetVersionInfo.
		return index.getAllVersions().map(DotNetVersionInfo::new);
	}

	@GET
	@Path("{versionName}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get .NET version info", description = "Returns a the version info for a specific PDB.", tags = "Project", responses = @ApiResponse(responseCode = "404", description = "The version does not exist."))
	public DotNetVersionInfo getDotNetVersionInfo(
			@Parameter(description = "The name of the version to get infos for") @PathParam("versionName") String versionName)
			throws StorageException {
		// A missing index is reported the same way as an unknown version, with a 404.
		if (!projectIndexExists("dot-net-program-versions")) {
			throw new NotFoundException("The version " + versionName + " does not exist!");
		}

		DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
		// Gives null when the name is not stored, which is handled just below.
		CommitDescriptor dotNetVersionCommit = index.getVersionCommit(versionName);

		// An unknown name becomes a 404 instead of a response holding a null commit.
		if (dotNetVersionCommit == null) {
			throw new NotFoundException("The version " + versionName + " does not exist!");
		}

		return new DotNetVersionInfo(versionName, dotNetVersionCommit);
	}

}
