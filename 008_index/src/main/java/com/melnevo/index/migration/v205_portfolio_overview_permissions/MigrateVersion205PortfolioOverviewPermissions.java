/*
 * Migrates the permissions store globally: all entries are first copied from input to output, then
 * on output every role assignment that holds the instance admin global role gains the owner basic
 * role on portfolio overviews, and a new global role for managing portfolio overviews is written.
 * Both later steps read and write output, so they depend on the copy having run first. The class
 * name migrator maps stored class names to the local V205 and V116 copies, so stored assignments
 * deserialize into these types and are serialized back with them.
 */
package com.melnevo.index.migration.v205_portfolio_overview_permissions;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.index.migration.ClassNameMigrator;
import com.melnevo.index.migration.v116_dashboards.V116EBasicRole;
import com.melnevo.index.migration.v116_dashboards.V116ESubjectType;
import com.melnevo.index.migration.v116_dashboards.V116InternalProjectId;
import com.melnevo.index.migration.v116_dashboards.V116ProjectIdBase;
import com.melnevo.index.migration.v116_dashboards.V116PublicProjectId;

import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Grants instance admins the owner role on portfolio overviews and adds the portfolio overview manager role.
 */
@ThreadSafe
public class MigrateVersion205PortfolioOverviewPermissions implements IBatchStorageMigrator {

	/**
	 * Compared exactly, with case, against the global role names of each assignment.
	 */
	private static final String INSTANCE_ADMIN_ROLE = "Instance Admin";

	/** Store key of the portfolio overview manager role. */
	private static final String PORTFOLIO_OVERVIEW_MANAGER_ROLE_KEY = "GLOBAL_ROLE#Portfolio Overview Manager";
	/**
	 * Configured only in the constructor and then only used to deserialize and serialize role
	 * assignments.
	 */
	private final ClassNameMigrator classNameMigrator;

	public MigrateVersion205PortfolioOverviewPermissions() {
		classNameMigrator = new ClassNameMigrator();
		// Each registration maps a stored class name to the local copy used to read it; the
		// subject type and project id classes are registered too because role assignments refer to
		// them.
		classNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.SubjectRoleAssignments",
				V205SubjectRoleAssignments.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.roles.EBasicPermissionScope",
				V205EBasicPermissionScope.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.core.permissions.ESubjectType",
				V116ESubjectType.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.InternalProjectId",
				V116InternalProjectId.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.PublicProjectId",
				V116PublicProjectId.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ProjectIdBase",
				V116ProjectIdBase.class);
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V205;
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
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Copying first puts every unchanged entry into output; the steps below only overwrite or
		// add keys there.
		StorageUtils.copyStore(input, output);
		migrateRoleAssignments(output);
		writePortfolioOverviewManagerRole(output);
	}

	private void migrateRoleAssignments(IStore store) throws StorageException {
		ConvenientStore convenientStore = new ConvenientStore(store);
		PairList<byte[], byte[]> roleAssignments =
				convenientStore.getEntriesStartingWith("ROLE_ASSIGNMENTS");
		for (Pair<byte[], byte[]> entry : roleAssignments) {
			V205SubjectRoleAssignments roleAssignment =
					(V205SubjectRoleAssignments) classNameMigrator.deserialize(LZ4Utils.decompress(entry.getSecond()));
			if (roleAssignment.getGlobalRoleNames().contains(INSTANCE_ADMIN_ROLE)) {
				// The role is added to a set of names, so an assignment that already has it is not
				// duplicated; only assignments of instance admins are written back, under their
				// original key.
				roleAssignment.addGlobalBasicRole(V205EBasicPermissionScope.PORTFOLIO_OVERVIEWS, V116EBasicRole.OWNER);
				store.put(entry.getFirst(),
						LZ4Utils.compress(classNameMigrator.serialize(roleAssignment)));
			}
		}
	}

	private static void writePortfolioOverviewManagerRole(IStore store)
			throws StorageException {
		// GlobalRole is a current class, so it is serialized with StorageUtils rather than the
		// class name migrator; the put replaces any entry already stored under the key.
		GlobalRole role = new GlobalRole(
				"Portfolio Overview Manager",
				"The portfolio overview manager allows creating portfolio overviews.",
				true,
				Set.of(EGlobalPermission.CREATE_PORTFOLIO_OVERVIEWS)
		);
		store.put(StringUtils.stringToBytes(PORTFOLIO_OVERVIEW_MANAGER_ROLE_KEY),
				LZ4Utils.compress(StorageUtils.serialize(role)));
	}
}
