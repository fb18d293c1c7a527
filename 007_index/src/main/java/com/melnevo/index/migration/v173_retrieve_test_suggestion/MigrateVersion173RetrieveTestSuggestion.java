/*
 * Adds the RETRIEVE_TEST_SUGGESTIONS permission to project roles in the global permissions store,
 * one key-value entry at a time. Each value is LZ4-compressed serialized data; a ClassNameMigrator
 * maps the stored class names onto the V173 types so a role can be read, changed and written back
 * under the same key.
 */
package com.melnevo.index.migration.v173_retrieve_test_suggestion;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.index.migration.ClassNameMigrator;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

@ThreadSafe
public class MigrateVersion173RetrieveTestSuggestion implements IPointwiseStorageMigrator {

  private static final String PROJECT_ROLE_KEY = "PROJECT_ROLE#";
  private final ClassNameMigrator permissionClassNameMigrator;

  public MigrateVersion173RetrieveTestSuggestion() {
    // The role graph holds the enum values and the base class fields, so all three stored names
    // are mapped to their V173 types.
    permissionClassNameMigrator = new ClassNameMigrator();
    permissionClassNameMigrator
        .registerIntermediateClass("com.melnevo.core.permissions.roles.EProjectPermission",
            V173EProjectPermission.class);
    permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.RoleBase",
        V173RoleBase.class);
    permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.ProjectRole",
        V173ProjectRole.class);
  }

  @Override
  public EStorageSystemVersion getVersion() {
    return EStorageSystemVersion.STORAGE_SYSTEM_V173;
  }

  @Override
  public EStorageMigratorType getType() {
    return EStorageMigratorType.GLOBAL;
  }

  @Override
  public String getStoreName() {
    return "permissions";
  }

  @Override
  public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
    String stringKey = StringUtils.bytesToString(key);
    // Only keys starting with "PROJECT_ROLE#" are decoded; every other entry falls through
    // unchanged.
    if (stringKey.startsWith(PROJECT_ROLE_KEY)) {
      V173ProjectRole projectRole = (V173ProjectRole) permissionClassNameMigrator
          .deserialize(LZ4Utils.decompress(value));
      // A role gains the permission if it already has VIEW or is stored under exactly
      // "PROJECT_ROLE#Build"; a role holding only EDIT under "PROJECT_ROLE#Admin" is left alone.
      if (projectRole.getPermissions()
          .contains(V173EProjectPermission.VIEW) || stringKey.equals("PROJECT_ROLE#Build")) {
        // Permissions are kept in a set, so adding one that is already present changes nothing.
        projectRole.addPermission(V173EProjectPermission.RETRIEVE_TEST_SUGGESTIONS);
        // The changed role is serialized with the same name mapping and recompressed before it is
        // stored.
        return PairList.from(key,
            LZ4Utils.compress(permissionClassNameMigrator.serialize(projectRole)));
      }
    }
    return PairList.from(key, value);
  }
}
