/*
 * Specializes the role base for global permissions with three constructors that forward a set,
 * varargs, or an explicit mutability flag to the base class; the flag is used for JSON
 * deserialization. Its canEqual override makes global roles comparable only with each other.
 */
package com.melnevo.core.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Role with permissions for global tasks (like create users, role
 * administration, create projects).
 */
@IndexValueClass(containedInBackup = true)
public class GlobalRole extends RoleBase<EGlobalPermission> {

	/** {@value #serialVersionUID} */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public GlobalRole(String readableName, String description, Set<EGlobalPermission> permissions) {
		super(readableName, description, permissions);
	}

	/** Constructor */
	public GlobalRole(String readableName, String description, EGlobalPermission... permissions) {
		super(readableName, description, permissions);
	}

	/** Constructor for JSON deserialization */
	@JsonCreator
	public GlobalRole(@JsonProperty String readableName, @JsonProperty String description,
			@JsonProperty boolean isMutable, @JsonProperty Set<EGlobalPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}

	@Override
	public boolean canEqual(Object other) {
		// Because the base equals asks the other object's canEqual, this check ensures a global
		// role never equals a project role, even when their names, descriptions, flags and
		// permission sets match.
		return other instanceof GlobalRole;
	}
}
