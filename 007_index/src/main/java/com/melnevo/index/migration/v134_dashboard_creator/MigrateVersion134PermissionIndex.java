/*
 * Rewrites entries of the global permissions store one key at a time, choosing the action from the
 * key string. The Dashboard Creator role's own entry yields null instead of a replacement. Other
 * global role entries lose the CREATE_DASHBOARDS permission. Role assignment entries drop that
 * role and, when they hold Instance Admin, gain owner roles for dashboards and dashboard
 * templates. Each rewritten value is decompressed, deserialized through the V116 copies registered
 * in the constructor, changed, reserialized and compressed again; any other key keeps its original
 * bytes.
 */
package com.melnevo.index.migration.v134_dashboard_creator;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v116_dashboards.V116EBasicPermissionScope;
import com.melnevo.index.migration.v116_dashboards.V116EBasicRole;
import com.melnevo.index.migration.v116_dashboards.V116EGlobalPermission;
import com.melnevo.index.migration.v116_dashboards.V116EProjectPermission;
import com.melnevo.index.migration.v116_dashboards.V116ESubjectType;
import com.melnevo.index.migration.v116_dashboards.V116GlobalRole;
import com.melnevo.index.migration.v116_dashboards.V116InternalProjectId;
import com.melnevo.index.migration.v116_dashboards.V116ProjectIdBase;
import com.melnevo.index.migration.v116_dashboards.V116ProjectRole;
import com.melnevo.index.migration.v116_dashboards.V116PublicProjectId;
import com.melnevo.index.migration.v116_dashboards.V116RoleBase;
import com.melnevo.index.migration.v116_dashboards.V116SubjectRoleAssignments;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the "Dashboard Creator" role, removes the CREATE_DASHBOARDS
 * permission from every global role and removes the "Dashboard Creator" role
 * from all role assignments.
 * 
 * Subjects that have the "Instance Admin" role get the owner role for
 * dashboards and dashboard templates.
 */
@ThreadSafe
public class MigrateVersion134PermissionIndex implements IPointwiseStorageMigrator {

	/** Name of the "Dashboard Creator" global role. */
	private static final String DASHBOARD_CREATOR_ROLE = "Dashboard Creator";
	/**
	 * Exact key of the removed role's entry, GLOBAL_ROLE#Dashboard Creator. Because this key also
	 * starts with GLOBAL_ROLE, migrate must test for it before the prefix check.
	 */
	private static final String DASHBOARD_CREATOR_ROLE_KEY = "GLOBAL_ROLE#" + DASHBOARD_CREATOR_ROLE;
	
	/**
	 * Prefix of keys whose values deserialize to V116SubjectRoleAssignments; matched with a
	 * case-sensitive startsWith.
	 */
	private static final String ROLE_ASSIGNMENTS_KEY_PREFIX = "ROLE_ASSIGNMENTS";

	/**
	 * Built once in the constructor and shared by every migrate call for both reading and writing
	 * values.
	 */
	private final ClassNameMigrator permissionClassNameMigrator;

	public MigrateVersion134PermissionIndex() {
		this.permissionClassNameMigrator = new ClassNameMigrator();
		// Maps twelve stored permission and project-id class names to local V116 copies, so values
		// written under those names can be read into and written from the V116 types.
		this.permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.GlobalRole",
				V116GlobalRole.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EGlobalPermission",
				V116EGlobalPermission.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EProjectPermission",
				V116EProjectPermission.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.RoleBase",
				V116RoleBase.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.SubjectRoleAssignments",
				V116SubjectRoleAssignments.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EBasicPermissionScope",
				V116EBasicPermissionScope.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.EBasicRole",
				V116EBasicRole.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"com.melnevo.core.permissions.roles.ProjectRole",
				V116ProjectRole.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ESubjectType",
				V116ESubjectType.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.InternalProjectId",
				V116InternalProjectId.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.PublicProjectId",
				V116PublicProjectId.class
		);
		this.permissionClassNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.index.shared.ProjectIdBase",
				V116ProjectIdBase.class
		);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V134;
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
		// Must come before the GLOBAL_ROLE prefix test, which this key also matches; null is
		// returned instead of a pair list holding a rewritten role.
		if (DASHBOARD_CREATOR_ROLE_KEY.equals(stringKey)) {
			return null;
		}
		
		if (stringKey.startsWith("GLOBAL_ROLE")) {
			// Values are LZ4-compressed serialized data, so they are decompressed before
			// deserializing and compressed again after serializing, under the unchanged key.
			V116GlobalRole globalRole = (V116GlobalRole) this.permissionClassNameMigrator.deserialize(LZ4Utils.decompress(value));
			globalRole.removePermission(V116EGlobalPermission.CREATE_DASHBOARDS);
			return PairList.from(key, LZ4Utils.compress(this.permissionClassNameMigrator.serialize(globalRole)));
		}
		
		if (stringKey.startsWith(ROLE_ASSIGNMENTS_KEY_PREFIX)) {
			V116SubjectRoleAssignments assignment = (V116SubjectRoleAssignments) this.permissionClassNameMigrator.deserialize(LZ4Utils.decompress(value));
			// Example: an assignment holding Dashboard Creator and Instance Admin ends with
			// Instance Admin plus OWNER for DASHBOARDS and DASHBOARD_TEMPLATES. One holding only
			// Dashboard Creator ends with neither.
			assignment.removeGlobalRole(DASHBOARD_CREATOR_ROLE);
			// Exact, case-sensitive match on the role name; subjects without it get no dashboard
			// owner roles.
			boolean hadDashboardAdminRights = assignment.getGlobalRoleNames().contains("Instance Admin");
			if (hadDashboardAdminRights) {
				assignment.addGlobalBasicRole(V116EBasicPermissionScope.DASHBOARDS, V116EBasicRole.OWNER);
				assignment.addGlobalBasicRole(V116EBasicPermissionScope.DASHBOARD_TEMPLATES, V116EBasicRole.OWNER);
			}
			return PairList.from(key, LZ4Utils.compress(this.permissionClassNameMigrator.serialize(assignment)));
		}
		// Keys matching neither prefix return their original value bytes, without decompressing
		// them.
		return PairList.from(key, value);
	}

}
