/*
 * Creates, updates or renames, and deletes global role definitions, with every handler requiring
 * the EDIT_ROLES global permission. All three delegate to a permission modifier created per call
 * from the ApiBase permissions. Creation and update share setGlobalRole and differ only in the old
 * role name passed along.
 */
package com.melnevo.service.permissions;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Returns the global roles
 */
@Path("api/roles/global-roles")
public class GlobalRolesService extends ApiBase {

	/**
	 * Creates a new global role.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Create global role", description = "Creates a new global role.", tags = "Permission")
	public void postGlobalRole(@RequestBody(required = true) GlobalRole newRole) throws StorageException {
		// Passes an empty old role name. Per putGlobalRole's contract, a null or empty old name
		// means the role is created as a new one rather than renamed.
		getPermissions().createPermissionModifier().setGlobalRole(newRole, "");
	}

	/**
	 * Updates/renames an existing global role. Or creates it as a new role if the parameter for the old global role
	 * name is null or an empty string.
	 */
	@PUT
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Update global role", description = "Updates/renames an existing global role. Or creates it as a new role if the parameter for the old global role name is null or an empty string.", tags = "Permission")
	public void putGlobalRole(
			@RequestBody(required = true) GlobalRole updatedRole,
			@Parameter(description = "The name of the role to update/rename.") @PathParam("name") String oldGlobalRoleName)
					throws StorageException {
		// The path gives the name of the role to replace, and the body gives the new definition,
		// which per the method contract may carry a new name.
		getPermissions().createPermissionModifier().setGlobalRole(updatedRole, oldGlobalRoleName);
	}

	/** Removes an existing global role. */
	@DELETE
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Delete global role", description = "Removes an existing global role.", tags = "Permission")
	public void deleteGlobalRole(@Parameter(description = "The name of the role to delete.") @PathParam("name") String roleName)
			throws StorageException {
		// Only the role name from the path identifies what is removed; no request body is read.
		getPermissions().createPermissionModifier().removeGlobalRole(roleName);
	}

}
