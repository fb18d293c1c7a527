/*
 * Creates, updates and removes project role definitions, with each endpoint requiring the
 * EDIT_ROLES global permission. Every request builds a new PermissionModifier from the request's
 * permissions and makes exactly one call on it. Create and update share setProjectRole and differ
 * only in the old-name argument.
 */
package com.melnevo.service.permissions;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.ProjectRole;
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
 * Service for creating, updating/renaming and removing {@link ProjectRole}s.
 */
@Path("api/roles/project-roles")
public class ProjectRolesService extends ApiBase {

    /** The <b>create</b> case - the old role name is passed as an empty string. */
    @POST
    @RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
    @Operation(summary = "Create project role", description = "Creates a new project role.",
            tags = "Permission")
    public void postProjectRole(
            @RequestBody(required = true) ProjectRole updatedRole)
            throws StorageException {
        // The empty old name is what marks this call as a create; putProjectRole reaches the same
        // method with the name taken from the path instead.
        getPermissions().createPermissionModifier().setProjectRole(updatedRole, "");
    }

    /**
     * The <b>update</b> case - the project role with the given old name is updated or renamed.
     */
    @PUT
    @Path("{name}")
    @RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
    @Operation(summary = "Update project role",
            description = "Updates/renames an existing project role. Or creates it as a new role if the parameter for the old global role name is null or an empty string.",
            tags = "Permission")
    public void putProjectRole(
            @RequestBody(required = true) ProjectRole updatedRole,
            @Parameter(description = "The name of the role to update/rename.") @PathParam("name") String oldRoleName)
            throws StorageException {
        // The path segment identifies the role as it currently exists, while the body describes it
        // after the call, which is how an update can also rename it.
        getPermissions().createPermissionModifier().setProjectRole(updatedRole, oldRoleName);
    }

    /**
     * The <b>remove</b> case - the project role with the given name is removed.
     */
    @DELETE
    @Path("{name}")
    @RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
    @Operation(summary = "Delete project role", description = "Removes an existing project role.",
            tags = "Permission")
    public void deleteProjectRole(
            @Parameter(description = "The name of the role to delete.") @PathParam("name") String roleName)
            throws StorageException {
        // Removal goes by name only; no role object is sent in the body.
        getPermissions().createPermissionModifier().removeProjectRole(roleName);
    }
}
