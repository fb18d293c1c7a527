package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.IRole;

import java.util.Set;

/** Response data model for the get roles REST API calls which returns the available roles and their assignments. */
public final class RolesWithAssignments<T extends IRole<?>> {

	private static final String ROLES_PROPERTY = "roles";

	/** All assignable roles of the given scope. */
	@JsonProperty
	public final Set<T> roles;

	/** Assignments of the given scope. */
	@JsonProperty
	public final Set<RoleAssignmentWithGlobalInfo> roleAssignments;

	@JsonCreator
	public RolesWithAssignments(@JsonProperty(ROLES_PROPERTY) Set<T> rolesFromSchema,
			@JsonProperty Set<RoleAssignmentWithGlobalInfo> roleAssignments) {
		this.roles = rolesFromSchema;
		this.roleAssignments = roleAssignments;
	}
}
