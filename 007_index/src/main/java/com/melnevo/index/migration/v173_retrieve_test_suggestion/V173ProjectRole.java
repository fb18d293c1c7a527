/*
 * Project role type the v173 migration reads and writes; it only fixes the permission type of
 * V173RoleBase.
 */
package com.melnevo.index.migration.v173_retrieve_test_suggestion;

/**
 * A role holding project permissions.
 */
public class V173ProjectRole extends V173RoleBase<V173EProjectPermission> {

  private static final long serialVersionUID = 1L;

  public V173ProjectRole(String readableName, String description,
      V173EProjectPermission... permissions) {
    super(readableName, description, permissions);
  }
}
