/*
 * Starts the whole server through MelnevoStarter.start, on RocksDB or in-memory storage in a JUnit
 * temp directory, and then works directly on the index layer the start prepared. One test restarts
 * on the same directory to show the default admin is stored rather than recreated. Another builds
 * a permissions provider from the global indexes to compare the admin with a user who has no
 * roles. The third writes and reads a server option through the registry. Each test stops its
 * starter in a finally block, so a failing assertion does not leave a server running into the next
 * test.
 */
package com.melnevo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.core.config.ServerConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;

import jakarta.ws.rs.ForbiddenException;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** Starts the server on its storage as {@link MelnevoStarter#main} does and works on what the start prepared. */
class MelnevoStartStorageTest {

	private static MelnevoStarter start(String databaseType, Path directory) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("server.port", "0");
		properties.setProperty("server.bind-hostname", "127.0.0.1");
		properties.setProperty("database.type", databaseType);
		properties.setProperty("database.directory", directory.toString());
		return MelnevoStarter.start(ServerConfiguration.readFromProperties(properties));
	}

	/** The start on RocksDB creates the default admin once; a restart on the same directory finds the same admin. */
	@Test
	void defaultAdminSurvivesRestart(@TempDir Path directory) throws Exception {
		// The first start runs on an empty directory, which is where the default admin is created.
		MelnevoStarter starter = start("rocksdb", directory);
		try {
			UserIndex userIndex = starter.getIndexLayer().openGlobalIndex(UserIndex.class);
			User admin = userIndex.getUser(UserUtils.ADMIN_USER_NAME);
			assertNotNull(admin);
			// The marker tells the stored admin apart from a freshly created one after the
			// restart.
			admin.setAdditionalField("marker", "first start");
			userIndex.setUser(admin, starter.getIndexLayer().getMessageBroker());
		} finally {
			starter.stop();
		}

		// The same directory is reused, so the second start must read what the first one stored.
		starter = start("rocksdb", directory);
		try {
			UserIndex userIndex = starter.getIndexLayer().openGlobalIndex(UserIndex.class);
			// The marker proves the admin was read from storage. The count of 1 proves the restart
			// did not add a second admin.
			assertEquals("first start", userIndex.getUser(UserUtils.ADMIN_USER_NAME).getAdditionalField("marker"));
			assertEquals(1, userIndex.getAllUsers().size());
		} finally {
			starter.stop();
		}
	}

	/** The default roles grant the admin its global permissions and refuse them to a user without roles. */
	@Test
	void rolePermissionsGrantedAndRefused(@TempDir Path directory) throws Exception {
		MelnevoStarter starter = start("memory", directory);
		try {
			GlobalStorageSystem storage = starter.getIndexLayer().openGlobalStorageSystem();
			UserIndex userIndex = storage.openGlobalIndex(UserIndex.class);
			// Bob is stored with no group or role, so no role can grant him anything.
			userIndex.setUser(new User("bob", "Bob", "Builder", "", null), starter.getIndexLayer().getMessageBroker());
			// The permission cache is reached through the cache provider named "__global__".
			SynchronizedCacheAccess<PermissionCache> cacheAccess = starter.getIndexLayer().getStorageCacheProvider()
					.getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
			PermissionIndex permissionIndex = storage.openGlobalIndex(PermissionIndex.class);
			UserPermissionsProvider provider = new UserPermissionsProvider(
					storage.openGlobalIndex(UserGroupIndex.class), permissionIndex, cacheAccess);
			ProjectIndex projectIndex = storage.openGlobalIndex(ProjectIndex.class);

			// Both users are checked the same way, differing only in the user passed in.
			ServicePermissions adminPermissions = new ServicePermissions(
					provider.getUserPermissions(userIndex.getUser("admin")), null, projectIndex, permissionIndex);
			assertTrue(adminPermissions.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS));

			ServicePermissions bobPermissions = new ServicePermissions(
					provider.getUserPermissions(userIndex.getUser("bob")), null, projectIndex, permissionIndex);
			assertFalse(bobPermissions.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS));
			// The check variant throws ForbiddenException in the case where hasGlobalPermission
			// returns false.
			assertThrows(ForbiddenException.class,
					() -> bobPermissions.checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS));
		} finally {
			starter.stop();
		}
	}

	/** A server option is written through the option registry and read back; an unknown option is refused. */
	@Test
	void serverOptionWrittenAndReadBack(@TempDir Path directory) throws Exception {
		MelnevoStarter starter = start("memory", directory);
		try {
			ServerOptionIndex index = starter.getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
			// The registry is a single shared instance, while the option values live in the index
			// opened above.
			ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
			BaseUrlOption option = new BaseUrlOption();
			option.baseUrl = "https://melnevo.example.org";
			// The option is stored under the server option category with its registered id.
			registry.putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY, BaseUrlOption.OPTION_ID, null, option,
					index);

			assertEquals("https://melnevo.example.org",
					registry.getServerOption(BaseUrlOption.OPTION_ID, BaseUrlOption.class, index).baseUrl);
			// An id the registry does not know is refused with an AssertionError, even though the
			// option value itself is valid.
			assertThrows(AssertionError.class, () -> registry
					.putOption(ServerOptionRegistry.SERVER_OPTION_CATEGORY, "no-such-option", null, option, index));
		} finally {
			starter.stop();
		}
	}
}
