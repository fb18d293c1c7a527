/*
 * Reads and updates global role assignments for a subject such as a user, group or project, all
 * behind the EDIT_GLOBAL_ROLES permission. The GET handler parses the subject type and validates
 * the request through checkRequest. It then answers from the global PermissionIndex with the role
 * schema's global roles plus the subject's current ones. The POST handler validates a RoleChange
 * and applies it through a new permission modifier.
 */
package com.melnevo.service.permissions;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.RoleChange;
import com.melnevo.core.permissions.data.GlobalRolesWithAssignments;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Returns global role information
 */
@Path("api/roles/global-role-assignments")
public class GlobalRoleAssignmentsService extends ApiBase {

	/**
	 * Returns global roles and globally assigned ones with the target as well as possible roles to assign.
	 */
	@GET
	@Path("{subject}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Get global roles with assignments", description = "Returns global and globally assigned roles with possible roles to assign.", tags = "Permission")
	public GlobalRolesWithAssignments getGlobalRolesWithAssignments(
			@Parameter(description = "The id of the subject.") @PathParam("subject") String subjectId,
			@Parameter(description = "The ESubjectType of the subject.") @QueryParam("subject-type") String type)
					throws StorageException, BadRequestException {
		// The type name is matched without regard to case. A null result is not rejected here but
		// in checkRequest, which also reports the raw type string.
		ESubjectType subjectType = EnumUtils.valueOfIgnoreCase(ESubjectType.class, type);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);

		// Runs before either query on the index, so an exception thrown by any of the checks ends
		// the request before any roles are read.
		checkRequest(type, subjectType, subjectId);

		return new GlobalRolesWithAssignments(permissionIndex.getRoleSchema().getGlobalRoles(),
				permissionIndex.getGlobalRoles(subjectType, subjectId));
	}

	/** Updates the role assignments with the given changes */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply role change for global role assignments", description = "Updates the role assignments with the given changes.", tags = "Permission")
	public void postGlobalRoleWithAssignments(
			@RequestBody(required = true) RoleChange roleChange)
					throws StorageException {
		PermissionUtils.checkRoleChange(roleChange);

		getPermissions().createPermissionModifier().changeGlobalRoleAssignments(roleChange);
	}

	private void checkRequest(String subjectTypeName, ESubjectType subjectType, String subjectId)
			throws StorageException {
		// StringUtils.isEmpty treats null and the empty string alike, so a missing value yields
		// 400, while an ID of only spaces passes this check.
		if (StringUtils.isEmpty(subjectId)) {
			throw new BadRequestException("Query target must be the user, group name or public project ID.");
		}

		if (subjectType == null) {
			throw new BadRequestException("Unknown subject type " + subjectTypeName + ". Must be one of "
					+ Arrays.toString(ESubjectType.values()));
		}

		// Permission on the target subject is checked only after the ID and the type are known to
		// be usable.
		PermissionUtils.checkViewOrReadPermissionScopeForTargetSubject(getPermissions(), subjectType, subjectId);

		// The indexes are passed as suppliers, so each is opened only when the validation calls
		// its supplier.
		PermissionUtils.validateSubjectTypeAndId(subjectType, subjectId,
				() -> openGlobalIndex(UserIndex.class),
				() -> openGlobalIndex(UserGroupIndex.class),
				() -> openGlobalIndex(ProjectIndex.class));
	}
}
