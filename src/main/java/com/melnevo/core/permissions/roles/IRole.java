package com.melnevo.core.permissions.roles;

import java.util.Set;

/**
 * A role: a named set of permissions that can be assigned to users and groups. Role assignments refer to roles by
 * their {@link #getReadableName() readable name}.
 *
 * @param <T> the type of the permissions the role grants
 */
public interface IRole<T> {

	/** Returns the unique name of the role, which role assignments refer to. */
	String getReadableName();

	/** Returns the description of the role shown to users. */
	String getDescription();

	/** Returns the permissions the role grants. */
	Set<T> getPermissions();
}
