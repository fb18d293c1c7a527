/*
 * Specializes the role base for project permissions with set, varargs and JSON constructors that
 * forward to the base class, the JSON one restoring the stored mutability flag.
 */
package com.melnevo.core.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Role for a given project. */
@IndexValueClass(containedInBackup = true)
public class ProjectRole extends RoleBase<EProjectPermission> {

	/** {@value #serialVersionUID} */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public ProjectRole(String readableName, String description, Set<EProjectPermission> permissions) {
		super(readableName, description, permissions);
	}

	/** Constructor for JSON deserialization */
	@JsonCreator
	public ProjectRole(@JsonProperty String readableName, @JsonProperty String description,
			@JsonProperty boolean isMutable, @JsonProperty Set<EProjectPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}

	/**
	 * Constructor.
	 */
	public ProjectRole(String readableName, String description, EProjectPermission... permissions) {
		super(readableName, description, permissions);
	}

	@Override
	public boolean canEqual(Object other) {
		// Because the base equals asks the other object's canEqual, this check ensures a project
		// role never equals a global role, even when every compared field matches.
		return other instanceof ProjectRole;
	}
}
