/*
 * Merges users, groups and sessions of the running instance into the indices restored from a
 * backup. All writes go to the backup side, except the enabled-user count, which is dropped in
 * both. preImport must run before postImport on the same instance, because it records whether the
 * default admin was removed and postImport reads that flag. postImport runs in a fixed order: the
 * user and group memberships are merged, sessions of users with changed authenticators are
 * dropped, cached metadata is cleared, and admin permissions are reassigned.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Merges the users and groups of the current instance with those of an imported backup. */
public class UserAndGroupHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IMessageBroker messageBroker;

	private final UserGroupIndex backupGroupIndex;
	private final UserGroupIndex currentGroupIndex;

	private final UserIndex backupUserIndex;
	private final UserIndex currentUserIndex;

	private final SessionIndex backupSessionIndex;
	private final ServerOptionIndex backupServerOptionIndex;

	private final PermissionIndex backupPermissionIndex;
	private final ProjectIndex backupProjectIndex;
	/**
	 * Built from the backup group and permission indices, so admin checks judge users by the
	 * backup's permissions, not the current ones.
	 */
	private final UserPermissionsProvider userPermissionsProvider;

	private final boolean backupContainsUserIndex;

	/**
	 * Set only by preImport and read by invalidateAuthenticationSessions to decide whether
	 * sessions of "admin" must also be dropped.
	 */
	private boolean deletedAdminAccount = false;

	public UserAndGroupHandler(IndexLayer currentIndexLayer, IndexLayer transactionalMigrationIndexLayer,
							   boolean backupContainsUserIndex) throws StorageException {
		backupGroupIndex = transactionalMigrationIndexLayer.openGlobalIndex(UserGroupIndex.class);
		currentGroupIndex = currentIndexLayer.openGlobalIndex(UserGroupIndex.class);

		backupUserIndex = transactionalMigrationIndexLayer.openGlobalIndex(UserIndex.class);
		currentUserIndex = currentIndexLayer.openGlobalIndex(UserIndex.class);
		messageBroker = currentIndexLayer.getMessageBroker();

		backupSessionIndex = transactionalMigrationIndexLayer.openGlobalIndex(SessionIndex.class);
		backupServerOptionIndex = transactionalMigrationIndexLayer
				.openGlobalIndex(ServerOptionIndex.class);

		this.backupPermissionIndex = transactionalMigrationIndexLayer
				.openGlobalIndex(PermissionIndex.class);
		backupProjectIndex = transactionalMigrationIndexLayer.openGlobalIndex(ProjectIndex.class);
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = transactionalMigrationIndexLayer
				.getStorageCacheProvider()
				.getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
		this.userPermissionsProvider = new UserPermissionsProvider(backupGroupIndex, backupPermissionIndex,
				permissionCacheAccess);
		this.backupContainsUserIndex = backupContainsUserIndex;
	}

	void preImport() throws StorageException {
		if (backupContainsUserIndex) {
			// Without a user index in the backup, the admin account is left in place and the flag
			// stays false.
			deleteAdminAccount();
		}
	}

	/**
	 * Invalidates user index based data such as the enabled user count and relevant
	 * logged in sessions.
	 */
	void postImport() throws StorageException {
		// The authenticator comparison in this call needs the current user data. Its result feeds
		// the session invalidation that follows.
		Set<String> usersWithOutdatedAuthenticator = mergeGroupsForUsers();
		invalidateAuthenticationSessions(usersWithOutdatedAuthenticator);
		mergeUsersForGroups();
		invalidateUserIndexMetadata();
		restoreAdminPermissions();
	}

	/**
	 * Adds the groups of the current users to the corresponding backup users.
	 *
	 * @return names of the users whose authenticator differs from the backup or is
	 *         "HashedStored".
	 */
	private Set<String> mergeGroupsForUsers() throws StorageException {
		Set<String> usersWithOutdatedAuthenticator = new HashSet<>();
		Map<String, User> currentUsersAsMap = currentUserIndex.getAllEntries().toMap();
		List<User> usersToUpdate = new ArrayList<>();
		for (Pair<String, User> userInBackup : backupUserIndex.getAllEntries()) {
			User backupUser = userInBackup.getSecond();
			User existingUser = currentUsersAsMap.get(userInBackup.getFirst());
			if (existingUser == null) {
				continue;
			}
			// A user is flagged when the current and backup authenticators differ, or when the
			// current one is "HashedStored" even if both match.
			if (!Objects.equals(existingUser.getAuthenticator(), backupUser.getAuthenticator())
					|| "HashedStored".equals(existingUser.getAuthenticator())) {
				usersWithOutdatedAuthenticator.add(existingUser.getUsername());
			}

			// Only users present in both indices are touched, and a backup user is written back
			// only if adding the current group IDs changed it. Users that exist only in the
			// current instance are not added to the backup.
			if (backupUser.addGroupIds(existingUser.getGroupIds())) {
				usersToUpdate.add(backupUser);
			}
		}
		backupUserIndex.setUsers(usersToUpdate, messageBroker);

		return usersWithOutdatedAuthenticator;
	}

	/**
	 * Copies the users from the current index into the backup groups.
	 */
	private void mergeUsersForGroups() throws StorageException {
		Map<String, UserGroup> currentUserGroupsAsMap = currentGroupIndex.getAllUserGroups().toMap();
		for (Pair<String, UserGroup> groupInBackup : backupGroupIndex.getAllUserGroups()) {
			UserGroup backupGroup = groupInBackup.getSecond();
			UserGroup currentGroup = currentUserGroupsAsMap.get(groupInBackup.getFirst());
			// Groups that exist only in the backup or only in the current instance are left
			// unchanged.
			if (currentGroup != null && backupGroup.addUserNames(currentGroup.getUserNames())) {
				backupGroupIndex.setGroup(backupGroup);
			}
		}
	}

	private void invalidateUserIndexMetadata() throws StorageException {
		// The stored count is deleted on both sides because the merge can change which users are
		// enabled.
		backupUserIndex.deleteEnabledUserCount();
		currentUserIndex.deleteEnabledUserCount();
	}

	private boolean defaultAdminExists() throws StorageException {
		// The check authenticates the default admin with the built-in default credentials against
		// the backup indices. A user counts only if that succeeds and the backup permissions give
		// it admin rights.
		User adminUser = UserUtils.wipeAfterUse("admin".toCharArray(),
				passwordBytes -> AuthenticationManager.getInstance().authenticate("admin",
						passwordBytes, backupUserIndex, backupServerOptionIndex, false));
		if (adminUser != null) {
			return hasAdminRights(adminUser);
		}
		return false;
	}

	/**
	 * Restore Administrator's permissions to ensure that restoring an "empty" backup
	 * still leaves a way of administration
	 */
	private void restoreAdminPermissions() throws StorageException {
		UserGroup admins = new UserGroup("Administrators");
		// Reassigns admin permissions to a group named Administrators in the backup permission
		// index, so the merged instance still has an administrator group with full rights.
		PermissionUtils.assignAdminPermissions(admins, backupPermissionIndex);
	}

	/**
	 * Ensure all users must reauthenticate with the new restored users.
	 *
	 * @param userNames names of users that need to be invalidated
	 */
	private void invalidateAuthenticationSessions(Set<String> userNames) throws StorageException {
		// Admin check order: defaultAdminExists is evaluated again after the merge, and "admin" is
		// added only if the account was deleted in preImport and still cannot log in with the
		// defaults.
		if (!defaultAdminExists() && deletedAdminAccount) {
			LOGGER.info(
					"Deleted default admin account. "
							+ "Set the system property \"{}\" to restore the default admin account. "
							+ "For more information, visit: "
							+ "https://docs.example/reference/administration-installation/#jvm-settings-%E2%80%93-jvm-properties",
					MelnevoSystemProperties.FORCE_ADMIN_CREATION.getName());
			// also invalidate the sessions of the deleted admin account
			userNames.add("admin");
		}
		backupSessionIndex.removeTokensForUsers(userNames);
	}

	/**
	 * Removes the default admin user if it exists.
	 * <p>
	 * This is called before importing users.
	 */
	private void deleteAdminAccount() throws StorageException {
		if (!defaultAdminExists()) {
			return;
		}

		deletedAdminAccount = true;

		// Removes the account from the backup user index, so the default admin no longer exists
		// after the import.
		backupUserIndex.removeUser("admin", messageBroker);
	}

	private boolean hasAdminRights(User user) throws StorageException {
		ServicePermissions servicePermissions = new ServicePermissions(
				userPermissionsProvider.getUserPermissions(user),
				null, backupProjectIndex, backupPermissionIndex);
		return servicePermissions.createPermissionSummary().isAdmin();
	}
}
