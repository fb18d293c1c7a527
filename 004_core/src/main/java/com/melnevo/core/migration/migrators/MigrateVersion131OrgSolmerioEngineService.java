/*
 * Renames service-layer classes from org.solmerio.engine.service packages to their com.melnevo
 * packages inside serialized values, with the nested subclasses here covering nine global stores
 * at version 131. The abstract base holds the store name, compression flag and migrator type, and
 * each nested subclass fixes only these three values in its no-argument constructor.
 * SerializedValueMigratorBase calls migrate per entity pool, which delegates to the static
 * migratePool so the same rename table can be applied to any pool from this package.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Migrates the packages in serialized objects for all storages for the given
 * storage system version. This is necessary because all services are moved
 * into a core module and the packages are adapted accordingly.
 */
@ThreadSafe
public abstract class MigrateVersion131OrgSolmerioEngineService extends SerializedValueMigratorBase {

	/**
	 * Built once when the class is initialised and shared by all subclasses; it is only iterated
	 * after getClassMappings returns.
	 */
	private static final PairList<String, String> CLASS_MAPPINGS = getClassMappings();

	/**
	 * Both are set per subclass and returned by final getters, so a subclass cannot answer
	 * differently.
	 */
	private final String storeName;
	private final EStorageMigratorType type;

	/**
	 * Constructor.
	 *
	 * @param compressed default value indicating wether the values in the store
	 *                             are compressed.
	 */
	protected MigrateVersion131OrgSolmerioEngineService(String storeName, boolean compressed, EStorageMigratorType type) {
		// compressed goes straight to the base class; storeName and type are only read back by
		// getStoreName and getType.
		super(compressed);
		this.storeName = storeName;
		this.type = type;
	}

	/**
	 * Each pair is old name first, then new name, and migratePool applies the pairs in this
	 * insertion order.
	 */
	private static PairList<String, String> getClassMappings() {
		PairList<String, String> classMappings = new PairList<>();

		classMappings.add("org.solmerio.engine.service.shared.data.User", "com.melnevo.core.user.User");
		classMappings.add("org.solmerio.engine.service.shared.data.UserGroup", "com.melnevo.core.user.UserGroup");
		classMappings.add("org.solmerio.engine.service.shared.data.EAuthenticationTool",
				"com.melnevo.core.authenticate.EAuthenticationTool");
		classMappings.add("org.solmerio.engine.service.authentication.accesskeys.AccessKey",
				"com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey");
		// The $ separates a nested class from its enclosing class, as in JVM binary names, so both
		// sides must be written that way to match stored names.
		classMappings.add("org.solmerio.engine.service.handler.ServiceLoadIndex$ServiceLoadEntry",
				"com.melnevo.index.service_log.ServiceLoadIndex$ServiceLoadEntry");
		classMappings.add("org.solmerio.engine.service.permissions.SubjectRoleAssignments",
				"com.melnevo.core.permissions.SubjectRoleAssignments");
		classMappings.add("org.solmerio.engine.service.permissions.roles.RoleBase",
				"com.melnevo.core.permissions.roles.RoleBase");
		classMappings.add("org.solmerio.engine.service.permissions.roles.GlobalRole",
				"com.melnevo.core.permissions.roles.GlobalRole");
		classMappings.add("org.solmerio.engine.service.permissions.roles.ProjectRole",
				"com.melnevo.core.permissions.roles.ProjectRole");

		classMappings.add("org.solmerio.engine.service.permissions.roles.EBasicPermission",
				"com.melnevo.core.permissions.roles.EBasicPermission");
		classMappings.add("org.solmerio.engine.service.permissions.roles.EBasicPermissionScope",
				"com.melnevo.core.permissions.roles.EBasicPermissionScope");
		classMappings.add("org.solmerio.engine.service.permissions.roles.EBasicRole",
				"com.melnevo.core.permissions.roles.EBasicRole");
		classMappings.add("org.solmerio.engine.service.permissions.roles.EConfigurationFeature",
				"com.melnevo.core.permissions.roles.EConfigurationFeature");
		classMappings.add("org.solmerio.engine.service.permissions.roles.EGlobalPermission",
				"com.melnevo.core.permissions.roles.EGlobalPermission");
		classMappings.add("org.solmerio.engine.service.permissions.roles.EPermissionScopeType",
				"com.melnevo.core.permissions.roles.EPermissionScopeType");
		classMappings.add("org.solmerio.engine.service.permissions.roles.EProjectPermission",
				"com.melnevo.core.permissions.roles.EProjectPermission");
		classMappings.add("org.solmerio.engine.service.api.authentication.BearerTokenAuthenticationOption",
				"com.melnevo.core.authenticate.BearerTokenAuthenticationOption");

		return classMappings;
	}

	@Override
	public final EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V131;
	}

	@Override
	public final String getStoreName() {
		return storeName;
	}

	@Override
	public final EStorageMigratorType getType() {
		return type;
	}

	/**
	 * Overridden only to make it final; the result is the base class's own set of additional
	 * stores.
	 */
	@Override
	public final Set<String> getAdditionalStoreNames() {
		return super.getAdditionalStoreNames();
	}

	@Override
	protected void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException {
		// All work goes to migratePool; the declared exceptions come from the base signature, and
		// nothing here throws them.
		migratePool(entityPool);
	}

	/**
	 * Static and package-private, so it needs no instance; renameClass is called once per mapping,
	 * for example turning "org.solmerio.engine.service.shared.data.User" into
	 * "com.melnevo.core.user.User".
	 */
	static void migratePool(SerializedEntityPool entityPool) {
		for (Pair<String, String> classMapping : CLASS_MAPPINGS) {
			entityPool.renameClass(classMapping.getFirst(), classMapping.getSecond());
		}
	}

	/**
	 * Migrates the user index and its entries.
	 */
	@ThreadSafe
	public static class MigrateUserIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigrateUserIndex() {
			// The users store is flagged compressed; the flag differs per store and must match how
			// that store's values were written.
			super("users", true, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates the user group index and its entries.
	 */
	@ThreadSafe
	public static class MigrateUserGroupIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigrateUserGroupIndex() {
			// user-groups is flagged uncompressed, unlike users.
			super("user-groups", false, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates the encrypted access key index and its entries.
	 */
	@ThreadSafe
	public static class MigrateEncryptedAccessKeyIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigrateEncryptedAccessKeyIndex() {
			// This is the output store that MigrateVersion129AccessKeys writes.
			super("access-keys-encrypted", false, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates the service load index and its entries.
	 */
	@ThreadSafe
	public static class MigrateServiceLoadIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigrateServiceLoadIndex() {
			super("service-load", false, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates the permission index and its entries.
	 */
	@ThreadSafe
	public static class MigratePermissionIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigratePermissionIndex() {
			super("permissions", true, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates the findings notification rule index and its entries.
	 */
	@ThreadSafe
	public static class MigrateFindingsNotificationRuleIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigrateFindingsNotificationRuleIndex() {
			// Both notification-rule stores are flagged compressed, while quality-reports-index
			// below is not.
			super("findings-notification-rules", true, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates the metric notification rule index and its entries.
	 */
	@ThreadSafe
	public static class MigrateMetricNotificationRuleIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigrateMetricNotificationRuleIndex() {
			super("metric-notification-rules", true, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates the quality reports index and its entries.
	 */
	@ThreadSafe
	public static class MigrateQualityReportsIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigrateQualityReportsIndex() {
			super("quality-reports-index", false, EStorageMigratorType.GLOBAL);
		}
	}

	/**
	 * Migrates the server options index and its entries.
	 */
	@ThreadSafe
	public static class MigrateServerOptionsIndex extends MigrateVersion131OrgSolmerioEngineService {

		/** Standard constructor. */
		public MigrateServerOptionsIndex() {
			// The server-options store also has the version 122 key removal; this migrator only
			// renames classes inside values.
			super("server-options", true, EStorageMigratorType.GLOBAL);
		}
	}
}
