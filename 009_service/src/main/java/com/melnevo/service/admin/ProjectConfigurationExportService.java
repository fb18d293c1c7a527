/*
 * Serves a GET download of one project's configuration, for callers with VIEW permission on that
 * project. The handler reads the configuration from the project's storage with the embedded
 * analysis profile left out. ResponseUtils then serializes it in the current configuration format
 * version as a file named after the project's primary public id.
 */
package com.melnevo.service.admin;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * API service for exporting the project configuration as a Melnevo Project file.
 */
@Path("api/projects/{project}/configuration/export")
public class ProjectConfigurationExportService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export project configuration", description = """
			Downloads the project configuration which is only the configuration and does not include the project data, analysis profiles or external accounts.""", tags = "Project")
	public Response exportProjectConfiguration() throws StorageException {
		// The embedded profile is dropped here, which is why the download carries the
		// configuration but not the analysis profile.
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfigurationWithoutEmbeddedProfile(getProjectStorageSystem());
		// The file name is the primary public id plus ".tsproject", so an id of "alpha" gives
		// "alpha.tsproject".
		return ResponseUtils.toFileDownload(projectConfiguration, EProjectConfigurationVersion.CURRENT_VERSION,
				this.serviceInfo.getPrimaryPublicId() + ".tsproject");
	}


}
