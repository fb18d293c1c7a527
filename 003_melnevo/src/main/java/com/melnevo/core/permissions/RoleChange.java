package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Represents a change of the roles a subject was assigned.
 */
public class RoleChange {

	/** New roles (at the end of this call) now assigned */
	@JsonProperty
	public final Set<RoleAssignment> addedRoles;

	/** Old roles (at the end of this call) no longer assigned to subject */
	@JsonProperty
	public final Set<RoleAssignment> removedRoles;

	@JsonCreator
	public RoleChange(@JsonProperty Set<RoleAssignment> addedRoles, @JsonProperty Set<RoleAssignment> removedRoles) {
		this.addedRoles = addedRoles;
		this.removedRoles = removedRoles;
	}

	public RoleChange(ISubject subject, String roleName) {
		// The constructor only adds a role. The removed set is empty, so hasChange() is always
		// true for a change built this way.
		this(CollectionUtils.asHashSet(
				new RoleAssignment(subject.getSubjectType(), subject.getSubjectId(), roleName)
		), CollectionUtils.emptySet());
	}

	/** Creates a role change without any added or removed roles. */
	public RoleChange() {
		this(CollectionUtils.emptySet(), CollectionUtils.emptySet());
	}

	public boolean hasChange() {
		return !addedRoles.isEmpty() || !removedRoles.isEmpty();
	}

	@Override
	public String toString() {
		return "Removed roles: " + removedRoles + " Added roles: " + addedRoles;
	}
}
