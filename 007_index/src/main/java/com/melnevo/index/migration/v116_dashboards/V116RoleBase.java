package com.melnevo.index.migration.v116_dashboards;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Defines the basic environment for a group of permissions that define access
 * rights to a certain logical layer.
 * 
 * @param <T>
 *            Defines the permissions enum which is allowed to be used for the
 *            role.
 */
public abstract class V116RoleBase<T> implements Serializable {

	/**
	 * Fixed so serialized roles stay readable; changing fields or this value breaks stored roles.
	 */
	private static final long serialVersionUID = 1L;

	private final String readableName;
	private final String description;
	private final Set<T> permissions;
	/**
	 * The public constructors always set this to true; only the private constructor could pass
	 * false.
	 */
	private final boolean isMutable;

	/** Constructor. */
	protected V116RoleBase(String readableName, String description, Set<T> permissions) {
		this(readableName, description, true, permissions);
	}

	/** Constructor. */
	private V116RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The reference is kept without copying, and removePermission mutates it, so the set must
		// support removal.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/** Constructor. */
	protected V116RoleBase(String readableName, String description, T[] permissions) {
		// Builds a fresh hash set from the array, so later removals do not touch the caller's
		// array.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** Returns the readable name of this role. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the permissions of this role. */
	public Set<T> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return getReadableName();
	}

	/** Removes the given permission from this role. */
	public void removePermission(T permission) {
		// Changes this role in place; the set passed to the Set constructor must be modifiable or
		// this throws.
		permissions.remove(permission);
	}

}
