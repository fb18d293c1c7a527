/*
 * Reads and changes which basic roles are assigned on one instance within a basic permission
 * scope, and applies basic role changes for a whole scope. The two per-instance handlers declare
 * no permission at the framework level and instead check EDIT_ROLES on the instance themselves.
 * The scope-wide POST relies on the EDIT_GLOBAL_ROLES annotation. Each write validates the
 * RoleChange with PermissionUtils before handing it to a fresh permission modifier.
 */
package com.melnevo.service.permissions;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.RolesWithAssignments;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns the basic roles with assignments for the given instance
 */
@Path("api/roles/basic-role-assignments")
public class BasicRoleAssignmentsService extends ApiBase {

	/** Returns all basic roles and the assigned one for the given instance. */
	@GET
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the basic permission to \"Assign Roles\"")
	@Operation(summary = "Get basic roles assigned to an instance", description = "Returns all basic roles with assignments.", tags = "Permission")
	public RolesWithAssignments<EBasicRole> getBasicRoles(
			@Parameter(description = "The instance's id") @PathParam("instance") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope scope)
					throws StorageException {
		// Because the annotation demands nothing, this call is where access is decided for this
		// endpoint. It runs before the permission index is opened, so the assignments are read
		// only after the EDIT_ROLES check on this instance.
		getPermissions().checkBasicPermission(scope, instanceId, EBasicPermission.EDIT_ROLES);

		// Pairs every EBasicRole constant, as the set of choices, with the roles currently stored
		// for this scope and instance in the global PermissionIndex.
		return new RolesWithAssignments<>(
				CollectionUtils.asHashSet(EBasicRole.values()),
				openGlobalIndex(PermissionIndex.class).getBasicRoles(scope, instanceId));
	}

	/** Applies the instance's role changes sent to the sever */
	@POST
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the basic permission to \"Assign Roles\"")
	@Operation(summary = "Apply basic role change for instance", description = "Applies the instance's role changes sent to the sever.", tags = "Permission")
	public void postBasicRoleForInstance(
			@RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "The instance's id") @PathParam("instance") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope scope)
					throws StorageException {
		getPermissions().checkBasicPermission(scope, instanceId, EBasicPermission.EDIT_ROLES);
		// The access check comes first and validation of the change second, so a caller without
		// EDIT_ROLES is refused before the request body is inspected.
		PermissionUtils.checkRoleChange(roleChange);

		// The instance ID limits the change to one instance; compare the scope-wide overload used
		// by postBasicRoleGlobally.
		getPermissions().createPermissionModifier().changeBasicRoleAssignments(scope, instanceId, roleChange);
	}

	/** Applies the role changes sent to the sever */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply basic role change globally", description = "Applies the role changes sent to the sever.", tags = "Permission")
	public void postBasicRoleGlobally(
			@RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.", required = true) @QueryParam("permission-scope") EBasicPermissionScope scope)
					throws StorageException {
		// There is no per-instance check here. Authorization comes from the EDIT_GLOBAL_ROLES
		// annotation, and the change is validated before it is applied to the whole scope.
		PermissionUtils.checkRoleChange(roleChange);

		getPermissions().createPermissionModifier().changeBasicRoleAssignments(scope, roleChange);
	}
}
