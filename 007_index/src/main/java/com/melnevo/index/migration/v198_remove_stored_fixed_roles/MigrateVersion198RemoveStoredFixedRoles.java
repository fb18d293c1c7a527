/*
 * Rewrites the "permissions" store one key/value entry at a time for storage version 198. Each key
 * is read as a string: the three keys in the removal set get null back, which the class comment
 * describes as removing those roles. Other global and project role entries are decompressed,
 * deserialized, rebuilt with the third constructor argument set to true, and recompressed. Every
 * other entry is returned unchanged, and no state is kept between calls.
 */
package com.melnevo.index.migration.v198_remove_stored_fixed_roles;

import com.melnevo.core.migration.store.EStorageMigratorType;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IPointwiseStorageMigrator;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.permissions.roles.RoleBase;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.LZ4Utils;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the following fixed roles from the permissions store:
 * <ul>
 *     <li>Project Administrator (project role)</li>
 *     <li>Instance Admin (global role)</li>
 *     <li>Monitoring System User (global role)</li>
 * </ul>
 * All other stored global and project roles are rewritten as mutable roles.
 */
@ThreadSafe
public class MigrateVersion198RemoveStoredFixedRoles implements IPointwiseStorageMigrator {

	private static final String GLOBAL_ROLE_PREFIX = "GLOBAL_ROLE#";
	private static final String PROJECT_ROLE_PREFIX = "PROJECT_ROLE#";
	/**
	 * Matching is on the whole key string, so "GLOBAL_ROLE#Instance Admin" is removed, while any
	 * other name after the same prefix is rewritten instead.
	 */
	private static final Set<String> KEYS_TO_REMOVE = Set.of(GLOBAL_ROLE_PREFIX + "Instance Admin", GLOBAL_ROLE_PREFIX + "Monitoring System User", PROJECT_ROLE_PREFIX + "Project Administrator");

	@Override
	public PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException {
		String keyString = StringUtils.bytesToString(key);
		// This check must run before the prefix checks, because every removed key also starts with
		// one of those prefixes.
		if (KEYS_TO_REMOVE.contains(keyString)) {
			return null;
		} else if (keyString.startsWith(GLOBAL_ROLE_PREFIX)) {
			return PairList.from(key, ensureMutable(value, GlobalRole.class));
		} else if (keyString.startsWith(PROJECT_ROLE_PREFIX)) {
			return PairList.from(key, ensureMutable(value, ProjectRole.class));
		}
		return PairList.from(key, value);
	}

	/**
	 * Stored values are LZ4-compressed serialized roles, and the result is encoded the same way.
	 */
	private static <T extends RoleBase<?>> byte[] ensureMutable(byte[] value, Class<T> roleClass) throws StorageException {
		byte[] decompressed = LZ4Utils.decompress(value);
		T role = StorageUtils.deserialize(decompressed);
		return LZ4Utils.compress(StorageUtils.serialize(asMutable(role, roleClass)));
	}

	/**
	 * The branch is chosen from roleClass, not the object itself; name, description and
	 * permissions are copied, and true is passed as the third constructor argument, which the
	 * class comment calls mutable.
	 */
	private static <T extends RoleBase<?>> RoleBase<?> asMutable(T role, Class<T> roleClass) {
		if (roleClass == GlobalRole.class) {
			GlobalRole globalRole = (GlobalRole) role;
			return new GlobalRole(globalRole.getReadableName(), globalRole.getDescription(), true, globalRole.getPermissions());
		}
		ProjectRole projectRole = (ProjectRole) role;
		return new ProjectRole(projectRole.getReadableName(), projectRole.getDescription(), true, projectRole.getPermissions());
	}

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V198;
	}

	@Override
	public EStorageMigratorType getType() {
		return EStorageMigratorType.GLOBAL;
	}

	@Override
	public String getStoreName() {
		return "permissions";
	}
}
