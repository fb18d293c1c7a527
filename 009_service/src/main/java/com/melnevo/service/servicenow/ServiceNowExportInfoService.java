/*
 * Answers the project-listing call by looking up the export project IDs configured in the caller's
 * visible projects. It validates those IDs and attaches instance metadata read from the global
 * server options.
 */
package com.melnevo.service.servicenow;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of {@link IServiceNowExportInfoService}.
 */
@Path("api/service-now/export")
public class ServiceNowExportInfoService extends ApiBase implements IServiceNowExportInfoService {

	@Override
	public IServiceNowExportInfoService.ServiceNowExportInfoResponse getProjectsWithServiceNowExportEnabled()
			throws StorageException, ServiceNowConfigurationException {
		// Only projects with the vulnerabilities export enabled and a non-blank export project ID
		// enter the lookup.
		ServiceNowExportProjectIdLookup serviceNowExportProjectIdLookup = ServiceNowExportProjectIdLookup.createLookupForVisibleProjects(
				getPermissions(), projectInfo -> getProjectStorageSystem(projectInfo));
		// Throws when any configured ID matches no public ID of the projects configuring it, so no
		// partial list is ever returned.
		List<PublicProjectId> validatedProjectIds = serviceNowExportProjectIdLookup.validateAllIdsPointToExistingProject();
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		MelnevoInfoForServiceNow instanceInfo = ServiceNowServiceUtils.collectRelevantMelnevoInfo(serviceInfo,
				serverOptionIndex);
		return new ServiceNowExportInfoResponse(instanceInfo, validatedProjectIds);
	}

}
