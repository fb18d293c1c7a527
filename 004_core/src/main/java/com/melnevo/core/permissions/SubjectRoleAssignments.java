package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents all role-assignments for a given subject. This is represented as a mapping of the readable role names to
 * the project they apply to. As not each role applies on a specific project, those are mapped to a "global" role list.
 * For basic roles as well as project roles, the name of the role can be resolved via the String (see
 * {@link SubjectRoleAssignments#globalInstanceRoles} and {@link SubjectRoleAssignments#projectRoles}). Put simply:
 * These data structures store the readable names of all roles assigned to a given subject.
 */
@IndexValueClass(containedInBackup = true)
@SuppressWarnings("PersistentUnused")
public class SubjectRoleAssignments implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("subjectType")
	private final ESubjectType subjectType;

	/**
	 * Mutable so the subject can be re-keyed in place; the constructor rejects null, but this
	 * setter does not check again.
	 */
	@JsonProperty("subjectId")
	private String subjectId;

	@JsonProperty("globalRoles")
	private final Set<String> globalRoles;

	@JsonProperty("globalInstanceRoles")
	private final Map<EBasicPermissionScope, Set<String>> globalInstanceRoles;

	@JsonProperty("instanceRoles")
	private final Map<EBasicPermissionScope, Map<String, Set<String>>> instanceRoles;

	@JsonProperty("globalProjectRoles")
	private final Set<String> globalProjectRoles;

	@JsonProperty("projectRoles")
	private final Map<IProjectId, Set<String>> projectRoles;

	/** Constructor. */
	@JsonCreator
	public SubjectRoleAssignments(@JsonProperty("subjectType") ESubjectType subjectType,
			@JsonProperty("subjectId") String subjectId) {
		globalRoles = new HashSet<>();
		globalInstanceRoles = new HashMap<>();
		instanceRoles = new HashMap<>();
		globalProjectRoles = new HashSet<>();
		projectRoles = new HashMap<>();
		CCSMAssert.isNotNull(subjectType);
		CCSMAssert.isNotNull(subjectId);
		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}

	/** @see #subjectId */
	public String getSubjectId() {
		return subjectId;
	}

	/** Sets the {@link #subjectId}. */
	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	/** @see #subjectType */
	public ESubjectType getSubjectType() {
		return subjectType;
	}

	/** Assigns the global role */
	public void addGlobalRole(GlobalRole globalRole) {
		globalRoles.add(globalRole.getReadableName());
	}

	/** Removes the global role of given name. */
	public void removeGlobalRole(String roleName) {
		globalRoles.remove(roleName);
	}

	/** The set of all assigned global role names. */
	public Set<String> getGlobalRoleNames() {
		return globalRoles;
	}

	/**
	 * Returns the basic roles that are assigned globally for the given permission scope.
	 */
	public Set<String> getGlobalBasicRoles(EBasicPermissionScope permissionScope) {
		// Creates and stores an empty set on first access, so even a read leaves an entry in the
		// map and isEmpty() then returns false for this subject.
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	/**
	 * Returns all roles assigned for the given basic role scope. The map is {@code instanceName} to
	 * {@code <role-names>}.
	 */
	public Map<String, Set<String>> getBasicRoles(EBasicPermissionScope permissionScope) {
		// The fallback empty map is not stored, so callers must not add to it; writes go through
		// addBasicRole instead.
		return Optional.ofNullable(instanceRoles.get(permissionScope)).orElse(CollectionUtils.emptyMap());
	}

	/**
	 * Gets roles which apply globally on all projects.
	 */
	public Set<String> getGlobalProjectRoles() {
		return globalProjectRoles;
	}

	/**
	 * Returns the project roles on each project the user is assigned to.
	 */
	public Map<IProjectId, Set<String>> getProjectRoles() {
		// The field is final and set in the constructor, so the fallback is only reached if
		// deserialization leaves it null.
		return Optional.ofNullable(projectRoles).orElse(CollectionUtils.emptyMap());
	}

	/**
	 * Assigns the basic role globally with the given scope.
	 */
	public void addGlobalBasicRole(EBasicPermissionScope permissionScope, EBasicRole basicRole) {
		// Goes through getGlobalBasicRoles so the scope's set is created on demand and the add
		// lands in the stored map, not in a throwaway copy.
		Set<String> rolesForInstance = getGlobalBasicRoles(permissionScope);
		rolesForInstance.add(basicRole.getReadableName());
	}

	/**
	 * Removes the given basic role.
	 */
	public void removeGlobalBasicRole(EBasicPermissionScope permissionScope, EBasicRole basicRole) {
		// Removing from a scope never assigned still inserts an empty set for it; emptied sets are
		// not pruned.
		Set<String> rolesForInstance = getGlobalBasicRoles(permissionScope);
		rolesForInstance.remove(basicRole.getReadableName());
	}

	/**
	 * Assigns the given basic role on a single instance, e.g. on a group with name groupName the role "EDIT".
	 */
	public void addBasicRole(EBasicPermissionScope permissionScope, String instanceId, EBasicRole basicRole) {
		getRolesForInstance(permissionScope, instanceId).add(basicRole.getReadableName());
	}

	/**
	 * Adds a project role on the given project.
	 */
	public void addProjectRole(IProjectId projectId, ProjectRole projectRole) {
		// computeIfAbsent creates the project's set on first use, so adding twice to a new project
		// keeps one set.
		getProjectRoles(projectId).add(projectRole.getReadableName());

	}

	/**
	 * Removes a project role on the given project.
	 */
	public void removeProjectRole(IProjectId projectId, ProjectRole projectRole) {
		// Also creates an empty set for a project that had none, which keeps projectRoles
		// non-empty.
		getProjectRoles(projectId).remove(projectRole.getReadableName());
	}

	/**
	 * Removes all assignments of the given role. This is typically done if the role has been deleted.
	 */
	public void deleteProjectRole(String roleName) {
		globalProjectRoles.remove(roleName);
		// Drops the name from every project, but an emptied project set stays in the map.
		projectRoles.values().forEach(roles -> roles.remove(roleName));
	}

	private Set<String> getRolesForInstance(EBasicPermissionScope permissionScope, String instanceId) {
		// Creates missing levels of the scope-to-instance map so the returned set can be written
		// to directly.
		return PermissionUtils.getNestedSetSafe(instanceRoles, permissionScope, instanceId);
	}

	/** Assigns the global role */
	public void addGlobalProjectRole(ProjectRole projectRole) {
		globalProjectRoles.add(projectRole.getReadableName());
	}

	/** Removes the global role */
	public void removeGlobalProjectRole(ProjectRole projectRole) {
		globalProjectRoles.remove(projectRole.getReadableName());
	}

	private Set<String> getProjectRoles(IProjectId projectId) {
		return projectRoles.computeIfAbsent(projectId, projId -> new HashSet<>());
	}

	/**
	 * Removes the given basic role if it is assigned.
	 */
	public void removeBasicRole(EBasicPermissionScope permissionScope, String instanceId, EBasicRole instanceRole) {
		getRolesForInstance(permissionScope, instanceId).remove(instanceRole.getReadableName());
	}

	/** Sets old role name to new role name. Performed only if the old role exists. */
	private static void performRoleRename(Set<String> rolesNames, String oldRoleName, String newRoleName) {
		// If the new name is already present, the two entries merge into one because the set holds
		// each name once; nothing changes when the old name is absent.
		if (rolesNames.contains(oldRoleName)) {
			rolesNames.remove(oldRoleName);
			rolesNames.add(newRoleName);
		}
	}

	/** Renames the old global role with the new role. */
	public void renameGlobalRole(String oldRoleName, GlobalRole newRole) {
		performRoleRename(globalRoles, oldRoleName, newRole.getReadableName());
	}

	/** Renames all old project roles with the new project role, if they exist. */
	public void renameProjectRole(String oldRoleName, ProjectRole newRole) {
		String newRoleName = newRole.getReadableName();
		performRoleRename(globalProjectRoles, oldRoleName, newRoleName);
		// The lambda parameter hides the projectRoles field; each value is the role-name set of
		// one project.
		projectRoles.values().forEach(projectRoles -> performRoleRename(projectRoles, oldRoleName, newRoleName));
	}

	/** Checks whether this is empty, i.e. whether it has no role assignments. */
	public boolean isEmpty() {
		// Checks only whether the maps have entries, so a map whose only entry is an empty set
		// still counts as non-empty.
		return globalRoles.isEmpty() && projectRoles.isEmpty() && globalProjectRoles.isEmpty()
				&& globalInstanceRoles.isEmpty() && instanceRoles.isEmpty();
	}

}
