/*
 * Exposes an administrative POST endpoint, outside any project path, that triggers the tool
 * availability check and answers with its output as plain text.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.external.tools.ToolAvailabilityCheckTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * Runs the tool availability check trigger and returns its output.
 */
@Path("api/debug/execute-internal-binaries")
public class DebugExecuteInternalBinariesService extends ApiBase {

	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String executeBinaries() {
		// The check runs against the global storage system rather than against a project's.
		return ToolAvailabilityCheckTrigger.runToolAvailabilityCheckTrigger(getGlobalStorageSystem());
	}
}
