package com.melnevo.index.migration.permissions_v69;

import java.util.Set;

/**
 * A list of global permissions granted to one subject in a Melnevo instance.
 */
public class MigrateVersion69GlobalRole extends MigrateVersion69RoleBase<MigrateVersion69EGlobalPermission> {

	/**
	 * The serialized form must stay compatible with stored 6.9 role data.
	 */
	private static final long serialVersionUID = 1L;

	public MigrateVersion69GlobalRole(String readableName, String description,
			Set<MigrateVersion69EGlobalPermission> permissions) {
		// Global roles created here are always mutable.
		super(readableName, description, permissions);
	}

}
