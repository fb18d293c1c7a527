/*
 * Defines three fixed roles, each pairing a readable name with a set of basic permissions exposed
 * through the role interface; the readable name also serves as the string form.
 */
package com.melnevo.index.migration.v116_dashboards;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.IRole;

import java.util.EnumSet;
import java.util.Set;

/**
 * A basic role granting a fixed set of basic permissions.
 */
public enum V116EBasicRole implements IRole<EBasicPermission> {

	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/**
	 * Built from every EBasicPermission constant, so OWNER covers whatever that enum declares
	 * beyond VIEW and EDIT.
	 */
	OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

	private final String readableName;
	private final EnumSet<EBasicPermission> permissions;

	/** Constructor */
	V116EBasicRole(String readableName, EnumSet<EBasicPermission> permissions) {
		this.readableName = readableName;
		this.permissions = permissions;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		// These roles keep no description, so callers get null.
		return null;
	}

	@Override
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return readableName;
	}

	/**
	 * Reports these built-in roles as not editable.
	 */
	public boolean isMutable() {
		return false;
	}

}
