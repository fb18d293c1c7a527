/*
 * Pointwise migrator for the global permissions store at storage version 175. Each stored
 * key/value pair is handed to migrate on its own. Project-role values are decompressed,
 * deserialized through the version 116 classes, stripped of EDIT_RETROSPECTIVES, then
 * re-serialized and recompressed under the same key. All other pairs pass through unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.index.migration.v116_dashboards.V116EProjectPermission;
import com.melnevo.index.migration.v116_dashboards.V116ESubjectType;
import com.melnevo.index.migration.v116_dashboards.V116InternalProjectId;
import com.melnevo.index.migration.v116_dashboards.V116ProjectIdBase;
import com.melnevo.index.migration.v116_dashboards.V116ProjectRole;
import com.melnevo.index.migration.v116_dashboards.V116PublicProjectId;
import com.melnevo.index.migration.v116_dashboards.V116RoleBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates {@link V116ProjectRole} files where we have to remove the `EDIT_RETROSPECTIVES` permission
 */
@ThreadSafe
public class MigrationVersion175EditRetrosPermission implements IPointwiseStorageMigrator {

	private static final String PERMISSION_INDEX_NAME = "permissions";
	/**
	 * Filled once in the constructor, before any migrate call. Each stored fully qualified class
	 * name is paired with the V116 class registered for it, covering the role, permission, subject
	 * type and project ID types.
	 */
	private final ClassNameMigrator permissionClassNameMigrator;

	public MigrationVersion175EditRetrosPermission() {
		permissionClassNameMigrator = new ClassNameMigrator();
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ESubjectType",
				V116ESubjectType.class
		);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.InternalProjectId",
				V116InternalProjectId.class
		);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.PublicProjectId",
				V116PublicProjectId.class
		);
		permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ProjectIdBase",
				V116ProjectIdBase.class
		);
		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.ProjectRole",
				V116ProjectRole.class
		);
		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EProjectPermission",
				V116EProjectPermission.class
		);
		permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.RoleBase",
				V116RoleBase.class
		);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V175;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return PERMISSION_INDEX_NAME;
	}

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		// The key bytes are read as text, and only keys starting with "PROJECT_ROLE#" are
		// rewritten. For example, a key "PROJECT_ROLE#x" is migrated, while any other key returns
		// its original pair.
		if (!StringUtils.bytesToString(key).startsWith("PROJECT_ROLE#")) {
			// if we encounter anything other than this, don't migrate
			return PairList.from(key, value);
		}
		// Values are stored LZ4-compressed, so they are decompressed before deserializing and
		// compressed again after. The cast requires a project role under every matching key.
		V116ProjectRole projectRole = (V116ProjectRole) permissionClassNameMigrator.deserialize(LZ4Utils.decompress(value));
		// The role is modified in place. If the permission is absent, the same permissions are
		// written back.
		projectRole.getPermissions().remove(V116EProjectPermission.EDIT_RETROSPECTIVES);

		// The key is kept, so the entry is rewritten in place rather than moved to a new key.
		return PairList.from(key, LZ4Utils.compress(permissionClassNameMigrator.serialize(projectRole)));
	}

}
