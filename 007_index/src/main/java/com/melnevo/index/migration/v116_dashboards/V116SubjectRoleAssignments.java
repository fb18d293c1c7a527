package com.melnevo.index.migration.v116_dashboards;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Class aggregating information about role assignments for a subject. The
 * information is stored in a map-like structure that can be serialized to be
 * persisted on disk.
 */
public class V116SubjectRoleAssignments implements Serializable {

	/**
	 * Fixed so stored role assignments keep deserializing; the map and set fields form the
	 * persisted shape.
	 */
	private static final long serialVersionUID = 1L;

	/** The information of this instance belongs to this subject type. */
	private final V116ESubjectType subjectType;

	/** The information of this instance belongs to this subject id. */
	private String subjectId;

	/** roles that are assigned to the subject on a global level. */
	private final Set<String> globalRoles = new HashSet<>();

	/**
	 * roles that are assigned to the subject on a global level for all instances of
	 * a certain type
	 */
	private final Map<V116EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/**
	 * roles that are assigned for each instance of a certain type
	 */
	private final Map<V116EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/** set of global project roles. */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/**
	 * Project roles keyed by project ID, each holding role names; nothing in this class adds to
	 * it, yet isEmpty still checks it.
	 */
	private final Map<IProjectId, Set<String>> projectRoles = new HashMap<>();

	/** Constructor. */
	public V116SubjectRoleAssignments(V116ESubjectType subjectType, String subjectId) {
		// Both the type and the ID are required; a null fails here and not later during lookup or
		// serialization.
		CCSMAssert.isNotNull(subjectType);
		CCSMAssert.isNotNull(subjectId);

		this.subjectType = subjectType;
		this.subjectId = subjectId;
	}

	public String getSubjectId() {
		return subjectId;
	}

	/**
	 * Only the ID can change after construction; the subject type stays fixed.
	 */
	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public V116ESubjectType getSubjectType() {
		return subjectType;
	}

	/**
	 * Adds global role to a subject.
	 */
	public void addGlobalRole(V116GlobalRole globalRole) {
		// Only the role's readable name is stored, so two roles with the same name fall together
		// into one entry.
		globalRoles.add(globalRole.getReadableName());
	}

	/** Returns the names of the global roles of this object. */
	public Set<String> getGlobalRoleNames() {
		// Returns the live set, so callers can change the stored roles directly.
		return globalRoles;
	}

	/**
	 * Returns the global roles for the given basic scope. The set is created if not
	 * present yet.
	 */
	public Set<String> getGlobalBasicRoles(V116EBasicPermissionScope permissionScope) {
		// A lookup creates and stores an empty set for the scope, so merely calling this makes
		// isEmpty return false.
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	/** Returns the roles per instance for the given basic scope. */
	public Map<String, Set<String>> getBasicRoles(V116EBasicPermissionScope permissionScope) {
		// Unlike getGlobalBasicRoles this stores nothing when the scope is absent and returns an
		// empty map instead; write through addBasicRole, not through the returned map.
		return Optional.ofNullable(instanceRoles.get(permissionScope)).orElse(CollectionUtils.emptyMap());
	}

	/** Returns the global project roles of this object. */
	public Set<String> getGlobalProjectRoles() {
		return globalProjectRoles;
	}

	/**
	 * Sets a global role for a certain {@link V116EBasicPermissionScope}.
	 *
	 * @param permissionScope
	 *            Scope for which to set the role.
	 * @param basicRole
	 *            The {@link V116EBasicRole} to add as global role.
	 */
	public void addGlobalBasicRole(V116EBasicPermissionScope permissionScope, V116EBasicRole basicRole) {
		// Goes through getGlobalBasicRoles so the set for the scope is created on first use.
		getGlobalBasicRoles(permissionScope).add(basicRole.getReadableName());
	}

	/**
	 * Adds a specific role for a certain {@link V116EBasicPermissionScope}.
	 *
	 * @param permissionScope
	 *            The scope for which the role is applicable.
	 * @param instanceId
	 *            The instance to associate the role with.
	 * @param basicRole
	 *            The {@link V116EBasicRole} to add.
	 */
	public void addBasicRole(V116EBasicPermissionScope permissionScope, String instanceId, V116EBasicRole basicRole) {
		// Stores the role by readable name under scope and instance, creating both levels if
		// needed; adding the same role twice leaves one entry.
		getRolesForInstance(permissionScope, instanceId).add(basicRole.getReadableName());
	}

	/**
	 * returns the roles for the given instance of the permission scope. The
	 * returned set is mutable.
	 */
	private Set<String> getRolesForInstance(V116EBasicPermissionScope permissionScope, String instanceId) {
		return getNestedSetSafe(instanceRoles, permissionScope, instanceId);
	}

	/**
	 * gets the second level set of the given nestedMap. Created new instances for
	 * each level if necessary.
	 */
	private static Set<String> getNestedSetSafe(Map<V116EBasicPermissionScope, Map<String, Set<String>>> nestedSetMap,
			V116EBasicPermissionScope permissionScope, String instanceId) {
		// Both levels are created on demand, so the returned set is always live and stored in the
		// map.
		Map<String, Set<String>> setMap = nestedSetMap.computeIfAbsent(permissionScope, k -> new HashMap<>());
		return setMap.computeIfAbsent(instanceId, k -> new HashSet<>());
	}

	/** Returns true if the role information are empty. */
	public boolean isEmpty() {
		// Empty sets or maps left behind inside globalInstanceRoles or instanceRoles still count
		// as content, so this returns false once any scope has been touched.
		return globalRoles.isEmpty() && projectRoles.isEmpty() && globalProjectRoles.isEmpty()
				&& globalInstanceRoles.isEmpty() && instanceRoles.isEmpty();
	}

	/**
	 * removes the role with the given name from the global roles of the subject
	 */
	public void removeGlobalRole(String roleName) {
		// Removal is by name; a name that is not present is ignored.
		globalRoles.remove(roleName);
	}
}
