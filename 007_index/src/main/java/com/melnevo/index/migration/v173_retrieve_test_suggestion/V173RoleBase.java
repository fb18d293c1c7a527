package com.melnevo.index.migration.v173_retrieve_test_suggestion;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for a role with a name, a description and a set of permissions.
 */
public abstract class V173RoleBase<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String readableName;
  private final String description;
  private final Set<T> permissions;
  private final boolean isMutable;

  protected V173RoleBase(String readableName, String description, T[] permissions) {
    this.readableName = readableName;
    this.description = description;
    // The array is copied into a hash set, so duplicates collapse and order is not kept.
    this.permissions = CollectionUtils.asHashSet(permissions);
    this.isMutable = true;
  }

  /** Returns the permissions granted by this role. */
  public Set<T> getPermissions() {
    // The live set is returned, so callers can change the role's permissions through it.
    return permissions;
  }

  /** Adds a new Permission to this Role */
  public void addPermission(T permission) {
    // This writes into the same set that getPermissions returns.
    permissions.add(permission);
  }
}
