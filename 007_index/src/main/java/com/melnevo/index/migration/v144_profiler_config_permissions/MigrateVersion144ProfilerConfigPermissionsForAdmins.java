/*
 * Gives every subject whose global roles include "Instance Admin" the owner role on the profiler
 * configuration scope, within the global "permissions" store. Each key/value pair becomes exactly
 * one pair with the same key. Keys without the role-assignment prefix pass through untouched; the
 * other values are LZ4-decompressed, deserialized through the class name migrator set up in the
 * constructor, possibly extended, then reserialized and recompressed.
 */
package com.melnevo.index.migration.v144_profiler_config_permissions;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v116_dashboards.V116EBasicRole;
import com.melnevo.index.migration.v116_dashboards.V116ESubjectType;
import com.melnevo.index.migration.v116_dashboards.V116InternalProjectId;
import com.melnevo.index.migration.v116_dashboards.V116ProjectIdBase;
import com.melnevo.index.migration.v116_dashboards.V116PublicProjectId;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Grants all users and groups that are assigned the instance admin role the owner role on profiler configurations.
 */
@ThreadSafe
public class MigrateVersion144ProfilerConfigPermissionsForAdmins implements IPointwiseStorageMigrator {

	private static final String PERMISSION_INDEX_NAME = "permissions";

	/**
	 * Matched exactly, including case, against the display role names held in a subject's global
	 * roles.
	 */
	private static final String INSTANCE_ADMIN_ROLE = "Instance Admin";

	private final ClassNameMigrator permissionClassNameMigrator;

	/**
	 * Maps the stored class names of a role assignment and the types it refers to onto local
	 * copies, so the stored bytes can be read and written without the current classes.
	 */
	public MigrateVersion144ProfilerConfigPermissionsForAdmins() {
		permissionClassNameMigrator = new ClassNameMigrator();
		permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions" +
				".SubjectRoleAssignments", V144SubjectRoleAssignments.class);
		permissionClassNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles" +
				".EBasicPermissionScope", V144EBasicPermissionScope.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".ESubjectType", V116ESubjectType.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".InternalProjectId", V116InternalProjectId.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".PublicProjectId", V116PublicProjectId.class);
		permissionClassNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared" +
				".ProjectIdBase", V116ProjectIdBase.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V144;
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
		// The key is decoded to text and tested case-sensitively, so a key starting with
		// "role_assignments" is passed through unchanged.
		if (!StringUtils.bytesToString(key).startsWith("ROLE_ASSIGNMENTS")) {
			// Only role assignments are migrated
			return PairList.from(key, value);
		}

		// Values are stored LZ4-compressed, so they are decompressed before deserialization and
		// compressed again on the way out.
		V144SubjectRoleAssignments roleAssignment =
				(V144SubjectRoleAssignments) permissionClassNameMigrator.deserialize(LZ4Utils.decompress(value));

		boolean hasInstanceAdminRights = roleAssignment.getGlobalRoleNames().contains(INSTANCE_ADMIN_ROLE);

		// The owner role is added to a set of role names, so running this again on an already
		// migrated entry leaves it unchanged.
		if (hasInstanceAdminRights) {
			// Administrators are granted the rights to manage all profiler configurations.
			roleAssignment.addGlobalBasicRole(V144EBasicPermissionScope.PROFILER_CONFIGURATIONS,
					V116EBasicRole.OWNER);
		}

		// Non-admin entries are also reserialized and recompressed here, so every role-assignment
		// value is rewritten in the new layout, even when its content is unchanged.
		return PairList.from(key, LZ4Utils.compress(permissionClassNameMigrator.serialize(roleAssignment)));
	}
}
