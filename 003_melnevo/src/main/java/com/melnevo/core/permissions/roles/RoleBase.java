/*
 * Holds the state shared by every role: readable name, description, permission set and a
 * mutability flag, all final and exposed to Jackson. Subclasses add constructors and narrow
 * canEqual, while this class supplies value equality over all four fields, a matching hash code,
 * and a toString that returns the readable name. The convenience constructors funnel into the
 * four-argument one.
 */
package com.melnevo.core.permissions.roles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base implementation of {@link IRole}.
 */
@IndexValueClass(containedInBackup = true)
public abstract class RoleBase<T extends IPermission> implements IRole<T>, Serializable {

	/** {@value #serialVersionUID} */
	private static final long serialVersionUID = 1L;

	/** {@value #READABLE_NAME_PROPERTY} */
	protected static final String READABLE_NAME_PROPERTY = "readableName";

	/** {@value #DESCRIPTION_PROPERTY} */
	protected static final String DESCRIPTION_PROPERTY = "description";

	/** {@value #PERMISSIONS_PROPERTY} */
	protected static final String PERMISSIONS_PROPERTY = "permissions";

	/** {@value #IS_MUTABLE_PROPERTY} */
	protected static final String IS_MUTABLE_PROPERTY = "isMutable";

	/** {@link #getReadableName()} */
	@JsonProperty
	private final String readableName;

	/** {@link #getDescription()} */
	@JsonProperty
	private final String description;

	/** {@link #getPermissions()} */
	@JsonProperty
	private final Set<T> permissions;

	/** Whether the role may be modified. */
	@JsonProperty
	private final boolean isMutable;

	/**
	 * Constructor
	 */
	protected RoleBase(String readableName, String description, Set<T> permissions) {
		// Roles created without an explicit flag are mutable; only the four-argument constructor
		// can produce an immutable role.
		this(readableName, description, true, permissions);
	}

	/**
	 * Constructor, with the ability change the mutable property
	 */
	protected RoleBase(String readableName, String description, boolean isMutable, Set<T> permissions) {
		this.readableName = readableName;
		this.description = description;
		// The set is kept by reference and returned as is by getPermissions, so changing it later
		// changes this role's equality and hash code.
		this.permissions = permissions;
		this.isMutable = isMutable;
	}

	/** Constructor */
	protected RoleBase(String readableName, String description, T[] permissions) {
		this(readableName, description, CollectionUtils.asHashSet(permissions));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** {@inheritDoc} */
	@Override
	public String getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public Set<T> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return getReadableName();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof RoleBase)) {
			return false;
		}

		final RoleBase<?> that = (RoleBase<?>) other;
		// Asking the other object's canEqual keeps equality symmetric: a GlobalRole and a
		// ProjectRole with identical fields compare unequal both ways, since each subclass's
		// canEqual rejects the other type.
		return that.canEqual(this) && Objects.equals(this.readableName, that.readableName)
				&& Objects.equals(this.description, that.description)
				&& Objects.equals(this.permissions, that.permissions)
				&& this.isMutable == that.isMutable;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal roles share a hash code.
		return Objects.hash(readableName, description, permissions, isMutable);
	}

	/** Needed to fulfill the symmetry contract of equals across subclasses. */
	public boolean canEqual(Object other) {
		return other instanceof RoleBase;
	}

}
