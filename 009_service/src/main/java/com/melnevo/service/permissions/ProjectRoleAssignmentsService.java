/*
 * Serves project role assignments over REST: it reads role definitions together with one project's
 * current assignments, applies per-project role changes, and applies a role change across
 * projects. The two endpoints under a project id gate themselves inside the method body, checking
 * EDIT_ROLES only when checkForExistingProject returns true. The global POST relies on its
 * EDIT_GLOBAL_ROLES annotation instead. Writes go through a PermissionModifier from the request's
 * permissions, after each RoleChange has passed PermissionUtils.checkRoleChange.
 */
package com.melnevo.service.permissions;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionModifier;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.RoleSchema;
import com.melnevo.core.permissions.RolesWithAssignments;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * API for assigning project roles to users and groups.
 */
@Path("api/roles/project-role-assignments")
public class ProjectRoleAssignmentsService extends ApiBase {
    /** This function is used to get the (roles,assignments) pairs on the given object. */
    @GET
    @Path("{instance}")
    @RequiresNoPermission(description = "Requires the permission to \"Assign Roles\" for the project")
    @Operation(summary = "Get project roles with assignments", description = "Returns the roles assigned to users or groups on an object.",
            tags = "Permission")
    public RolesWithAssignments<ProjectRole> getProjectRolesWithAssignments(
            @Parameter(description = "The project ID to load roles for.") @PathParam("instance") PublicProjectId instance)
            throws StorageException {

        // Role definitions and assignments both come from the global permission index, not from a
        // project-specific store.
        PermissionIndex projectIndex = openGlobalIndex(PermissionIndex.class);
        RoleSchema roleSchema = projectIndex.getRoleSchema();

        // The annotation declares no permission, and the EDIT_ROLES check below runs only when
        // checkForExistingProject returns true.
        ServicePermissions permissions = getPermissions();
        if (permissions.checkForExistingProject(instance)) {
            permissions.checkProjectPermission(instance, EProjectPermission.EDIT_ROLES);
        }

        // Combines all project roles defined in the schema with the assignments recorded for this
        // instance.
        return new RolesWithAssignments<ProjectRole>(roleSchema.getProjectRoles(),
                projectIndex.getProjectRoles(instance));
    }

    /** This function is used to apply the role change to the given object. */
    @POST
    @Path("{instance}")
    @RequiresNoPermission(description = "Requires the permission to \"Assign Roles\" for the project")
    @Operation(summary = "Apply role change for the project's role assignments",
            description = "Processes the post request and updates the role assignments according to the {@link RoleChange} for the given project.",
            tags = "Permission")
    public void postRoleChangeForInstance(
            @RequestBody(required = true) Map<PublicProjectId, RoleChange> projectRoleChanges,
            @Parameter(description = "The project ID to load roles for.") @PathParam("instance") PublicProjectId instance)
            throws StorageException {

        // Same conditional EDIT_ROLES check as the GET endpoint, done before the request body is
        // looked at.
        ServicePermissions permissions = getPermissions();
        if (permissions.checkForExistingProject(instance)) {
            permissions.checkProjectPermission(instance, EProjectPermission.EDIT_ROLES);
        }

        ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

        // The project is resolved from the path id so that all of its public ids can be compared
        // with the body's keys.
        ProjectInfo projectInfo = projectIndex.resolveProject(instance);
        Set<PublicProjectId> publicProjectIds = new HashSet<>(projectInfo.getPublicIds());
        // Each key of the body must be one of the resolved project's public ids. For ids {a, b},
        // keys {a} or {a, b} pass and {a, c} gives 400 Bad Request. An empty body passes and
        // changes nothing.
        if (!publicProjectIds.containsAll(projectRoleChanges.keySet())) {
            throw new BadRequestException();
        }

        // Every change is checked before the loop below starts, so if one check throws, no entry
        // of the map has been applied yet.
        projectRoleChanges.values().forEach(PermissionUtils::checkRoleChange);

        PermissionModifier permissionModifier = getPermissions().createPermissionModifier();

        // Each entry is applied under its own key, which may differ from the path id as long as it
        // belongs to the same project.
        for (Map.Entry<PublicProjectId, RoleChange> entry : projectRoleChanges.entrySet()) {
            permissionModifier.changeProjectRoleAssignments(entry.getKey(), entry.getValue());
        }
    }

    /** This function is used to apply the global role change to the given object. */
    @POST
    @RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
    @Operation(summary = "Apply role change for project role assignments globally",
            description = "Processes the post request and updates the role assignments according to the {@link RoleChange} globally.",
            tags = "Permission")
    public void postRoleChangeGlobally(@RequestBody(required = true) RoleChange roleChange) throws StorageException {
        // No project id is involved here: the change is validated, then handed to the overload of
        // changeProjectRoleAssignments that takes only the RoleChange.
        PermissionUtils.checkRoleChange(roleChange);

        getPermissions().createPermissionModifier().changeProjectRoleAssignments(roleChange);
    }

}
