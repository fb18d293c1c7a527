/*
 * Declares the REST call that reports which of the caller's visible projects have the ServiceNow
 * export enabled. Its reply record pairs instance metadata with the validated project IDs. Results
 * are narrowed by visibility rather than by a permission check, and a bad configuration surfaces
 * as ServiceNowConfigurationException.
 */
package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public interface IServiceNowExportInfoService {

	/** Returns the IDs of the visible projects for which the ServiceNow export is enabled. */
	@GET
	@RequiresNoPermission(description = "Only information for projects visible to the user are returned.")
	@Operation(summary = "Get projects subject to ServiceNow export ", tags = "Miscellaneous", description = "Returns the IDs of the project for which the export to ServiceNow's Application Vulnerability Response (AVR) feature is currently enabled.")
	ServiceNowExportInfoResponse getProjectsWithServiceNowExportEnabled()
			throws StorageException, ServiceNowConfigurationException;

	/** A response to the project-id request. */
	record ServiceNowExportInfoResponse(@JsonProperty("instanceInfo") MelnevoInfoForServiceNow instanceInfo,
			@JsonProperty("projectIds") List<PublicProjectId> projectIds) {
	}
}
