/*
 * Provides an admin-only GET that invalidates the globally scoped cache of custom finding
 * descriptions and replies with a fixed confirmation text.
 */
package com.melnevo.service.debug;

import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

@Path("api/debug/reset-findings-description-override-cache")
public class DebugResetFindingsDescriptionOverrideCacheService extends ApiBase {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Resets and re-initializes the cache containing the custom finding description.", tags = {
			"Debugging" })
	public String resetCache() {
		// The cache is looked up under the "__global__" provider key; the string passed to
		// invalidate is the reason recorded for the reset.
		getIndexLayer().getStorageCacheProvider().getCacheProvider("__global__").getCacheAccess(
				FindingsDescriptionOverrideCache.class).invalidate("cache reset due to service call");

		// The reply is sent as soon as invalidate returns, which is why it says the reset was
		// started.
		return "Started reset of finding-description cache";
	}

}
