/*
 * Carries a set of global roles and a set of assignment strings together as one Jackson-serialized
 * value, exposing both as public final fields.
 */
package com.melnevo.core.permissions.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.GlobalRole;

import java.util.Set;

/**
 * Data object to hold global roles and their assignments.
 */
public class GlobalRolesWithAssignments {
	@JsonProperty
	public final Set<GlobalRole> globalRoles;
	@JsonProperty
	public final Set<String> globalRoleAssignments;

	public GlobalRolesWithAssignments(Set<GlobalRole> globalRoles, Set<String> globalRoleAssignments) {
		// Both sets are stored as passed, not copied.
		this.globalRoles = globalRoles;
		this.globalRoleAssignments = globalRoleAssignments;
	}
}
