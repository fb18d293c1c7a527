package com.melnevo.index.migration.permissions_v69;

import java.util.Set;

/**
 * Interface for basic roles.
 */
public interface MigrateVersion69IRole<T> {

	/**
	 * Returns the readable name for this role.
	 */
	public String getReadableName();

	/**
	 * Returns the description.
	 */
	public String getDescription();

	/**
	 * Returns the set of basic permissions.
	 */
	public Set<T> getPermissions();

	/**
	 * Returns {@code true} iff the {@link MigrateVersion69IRole} should be a kind of Role Template, which is mutable and
	 * can be saved for reuse in the frontend.
	 */
	public boolean isMutable();

}
