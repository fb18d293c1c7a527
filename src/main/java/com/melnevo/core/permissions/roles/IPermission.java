package com.melnevo.core.permissions.roles;

/**
 * A permission that a role grants, such as an {@link EGlobalPermission} or an {@link EProjectPermission}. Roles
 * based on {@link RoleBase} hold sets of permissions of one such type.
 */
public interface IPermission {
	// Marker interface: the permission enums carry their readable name and description as fields.
}
