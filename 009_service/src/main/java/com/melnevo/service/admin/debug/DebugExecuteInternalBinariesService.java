/*
 * Exposes an admin-only POST endpoint that runs the tool availability check against the global
 * storage system and returns its result as plain text.
 */
package com.melnevo.service.admin.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.external.tools.ToolAvailabilityCheckTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * Service to execute binaries that are packaged with the Melnevo.
 */
@Path("api/admin/debug/execute-internal-binaries")
public class DebugExecuteInternalBinariesService extends ApiBase {

	@POST
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String executeBinaries() {
		// The string from the check is returned as is and becomes the text/plain response body.
		return ToolAvailabilityCheckTrigger.runToolAvailabilityCheckTrigger(getGlobalStorageSystem());
	}

}
