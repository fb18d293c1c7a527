/*
 * Holds a role as a readable name, a description, a permission set and a mutability flag, all
 * fixed at construction and returned unchanged by the getters. All constructors end in the
 * four-argument one: the set and array forms default to mutable, and the array form first turns
 * its elements into a set. T is the permission type, e.g. the 6.9 global permission enum used by
 * the global role subclass.
 */
package com.melnevo.index.migration.permissions_v69;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A list of permissions granted to one subject in a Melnevo instance for a specific entity.
 */
public class MigrateVersion69RoleBase<T> implements MigrateVersion69IRole<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final String readableName;

	private final String description;

	private final Set<T> permissions;

	private final boolean isMutable;

	/**
	 * Roles built without an explicit flag are mutable, which the interface describes as a
	 * reusable role template.
	 */
	protected MigrateVersion69RoleBase(String readableName, String description, Set<T> permissions) {
		this(readableName, description, true, permissions);
	}

	protected MigrateVersion69RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is kept by reference, so later changes made by whoever passed it show through
		// getPermissions.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	protected MigrateVersion69RoleBase(String readableName, String description, T[] permissions) {
		// Duplicate array entries collapse into one set element; e.g. {VIEW, VIEW, EDIT} yields a
		// two-element set.
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Set<T> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		// Goes through getReadableName, so a subclass overriding that getter also changes the
		// printed form.
		return getReadableName();
	}

	@Override
	public boolean isMutable() {
		return isMutable;
	}

}
