/*
 * Exposes the current caller's basic permissions for one basic permission scope, either as the
 * lookup for the whole scope or as the set for one instance ID. Both GET handlers carry no
 * permission requirement and read from the ApiBase permissions object. The per-instance handler
 * reuses the lookup handler, so for a given scope both answer from the same lookup.
 */
package com.melnevo.service.permissions;

import com.melnevo.core.permissions.PermissionLookup;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

/**
 * Returns basic permissions for the given scope and type
 */
@Path("api/basic-permissions")
public class BasicPermissionService extends ApiBase {

	/**
	 * Returns a permission lookup for the whole permission scope.
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get permission lookup", description = "Returns a permission lookup for the whole permission scope", tags = "Permission")
	public PermissionLookup<EBasicPermission> getPermissionLookup(
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope permissionScope) {
		// The scope comes from the required permission-scope query parameter, and the lookup
		// returned is the one for the whole scope rather than for a single instance.
		return getPermissions().getPermissionLookup(permissionScope);
	}

	/**
	 * Returns the permissions for the instance specified by the {@code instanceId}.
	 */
	@GET
	@Path("{instanceId}")
	@RequiresNoPermission
	@Operation(summary = "Get permissions for an instance", description = "Returns a set of basic permissions for a single instance identified by the instance ID.", tags = "Permission")
	public Set<EBasicPermission> getInstancePermissions(
			@Parameter(description = "ID of the instance to get the permissions for", required = true) @PathParam("instanceId") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope permissionScope) {
		// Calls the lookup handler as a plain method rather than over HTTP and then reads the
		// entry for instanceId, so the instance's permissions match what the scope lookup reports.
		return getPermissionLookup(permissionScope).getPermissions(instanceId);

	}

}
