package com.melnevo.service.servicenow;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Another endpoint of the ServiceNow API. Is used to receive updates of the
 * relevant data in ServiceNow after the security team scheduled fixing the
 * vulnerabilities.
 *
 */
public interface IServiceNowItemUpdateService {

	/** Updates the findings and violations after changes in the item in ServiceNow */
	@POST
	@RequiresNoPermission(description = "Only updates findings and violations in projects to which the user has access to.")
	@Operation(summary = "Updates Findings and Violations after change in ServiceNow", tags = "Miscellaneous", description = "Endpoint that is called by ServiceNow's Application Vulnerability Response (AVR) feature after updating a vulnerability item. Updates the data (e.g., due date) in Melnevo accordingly.")
	void updateVulnerabilityItems(@RequestBody ServiceNowVulnerabilityUpdateRequestBody requestBody)
			throws StorageException;
}
