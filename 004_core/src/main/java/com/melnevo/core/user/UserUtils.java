package com.melnevo.core.user;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.SecurityUtils;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.melnevo.HashedStoredPasswordAuthenticator;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class that provides some useful shared functionality among the various APIs that interact with the {@link
 * IndexLayer}
 */
public class UserUtils {

	/** The name of the admin group. */
	public static final String ADMINISTRATOR_GROUP_NAME = "Administrators";

	/** The name of the default admin user. */
	public static final String ADMIN_USER_NAME = "admin";

	/** The password of the default admin user. */
	public static final String DEFAULT_ADMIN_USER_PASSWORD = "admin";

	/**
	 * If the user index is empty, also create a default "admin" user, create admin user group (if it does not exist
	 * already) and assign the user to that group.
	 */
	public static void createDefaultUser(IndexLayer indexLayer) throws StorageException {
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);

		if (!userIndex.isEmpty() && !MelnevoSystemProperties.FORCE_ADMIN_CREATION.getValue()) {
			return;
		}

		String authenticator = new HashedStoredPasswordAuthenticator().getAuthenticatorIdentifier() + ":" +
				HashedStoredPasswordAuthenticator.hash(StringUtils.stringToBytes(DEFAULT_ADMIN_USER_PASSWORD), null);

		UserGroup adminGroup = groupIndex.getUserGroup(ADMINISTRATOR_GROUP_NAME);
		if (adminGroup == null) {
			adminGroup = new UserGroup(ADMINISTRATOR_GROUP_NAME);
		}

		if (!MelnevoSystemProperties.PREVENT_ADMIN_CREATION.getValue()) {
			User user = new User(ADMIN_USER_NAME, "Default", "Administrator", "", authenticator);
			adminGroup.addUser(user);
			user.addGroup(adminGroup);
			userIndex.setUser(user, indexLayer.getMessageBroker());
		}

		groupIndex.setGroup(adminGroup);

		PermissionUtils.createDefaultRoles(permissionIndex);
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
	}

	/**
	 * Create an admin user access token.
	 *
	 * @param storageSystem the {@link GlobalStorageSystem}
	 */
	public static void createDefaultAdminToken(GlobalStorageSystem storageSystem) throws StorageException {
		EncryptedAccessKeyIndex encryptedAccessKeyIndex = storageSystem.openGlobalIndex(EncryptedAccessKeyIndex.class);

		// Assume both password and token are the same
		byte[] password = StringUtils.stringToBytes(DEFAULT_ADMIN_USER_PASSWORD);
		String hash = new HashedStoredPasswordAuthenticator().generateNewAuthenticator(password);
		AccessKey key = new AccessKey(hash);
		encryptedAccessKeyIndex.addAccessKey(ADMIN_USER_NAME, key);
	}

	/** Updates the given user in the index. A few existing fields are retained, if present. */
	public static void updateUserInIndex(UserIndex userIndex, User user, Optional<String> additionalDetailsField,
			IMessageBroker messageBroker) throws StorageException {
		User existingUser = userIndex.getUser(user.getUsername());
		if (existingUser != null) {
			user.setGroupIds(existingUser.getGroupIds());
			user.setAliases(existingUser.getAliases());
			// update company name/role even if null to reflect that it was removed
			HashMap<String, String> details = existingUser.getAdditionalDetailsMap();
			additionalDetailsField.ifPresent(details::remove);
			user.getAdditionalDetailsMap().putAll(details);
		}
		userIndex.setUser(user, messageBroker);
	}

	/** Removes security-critical information from the user object so it can be returned to the user. */
	public static <T extends User> T sanitizeUser(T user) {
		if (user == null) {
			return null;
		}

		preventAuthLeakage(user);
		return user;
	}

	/** Invalidates the authenticator so it cannot be misused again. */
	private static void preventAuthLeakage(User user) {
		user.setAuthenticator(AuthenticationManager.getInstance().sanitizeAuthenticator(user.getAuthenticator()));
	}

	/**
	 * Properly deletes the user from the systems (i.e. from the user index, user group index, removes access keys,
	 * sessions etc.). Then notifies cluster partners to also reload any references to the deleted user.
	 */
	public static void deleteUser(User invalidUser, UserIndex userIndex, UserGroupIndex userGroupIndex,
			SessionIndex sessionIndex, EncryptedAccessKeyIndex accessKeyIndex,
			IMessageBroker messageBroker) throws StorageException {

		userIndex.runWithUserUpdateLock(invalidUser.getUsername(), () -> {
			UserGroupUtils.removeFromAllGroups(invalidUser, userGroupIndex, messageBroker);
			invalidateUserSession(invalidUser.getUsername(), sessionIndex, messageBroker);
			accessKeyIndex.removeAccessKey(invalidUser.getUsername());
			userIndex.removeUser(invalidUser.getUsername(), messageBroker);
		});
	}

	/**
	 * Invalidates all session tokens of the user and notifies all nodes to also invalidate the session.
	 */
	public static void invalidateUserSession(String userName, SessionIndex sessionIndex, IMessageBroker messageBroker)
			throws StorageException {
		List<String> invalidatedTokens = sessionIndex.removeTokensForUsers(Collections.singletonList(userName));
		for (String invalidatedToken : invalidatedTokens) {
			messageBroker.sendMessage("invalidate-session-cache-token", invalidatedToken);
		}
	}

	/**
	 * Runs the given task that accepts the password in form of a byte array.
	 * <p>
	 * This method takes the password in the form of a char array and creates a byte array for use outside of the
	 * method. The byte array is then cleared, even if an exception is thrown.
	 */
	public static <E extends Exception, R> R wipeAfterUse(char[] password,
			FunctionWithException<byte[], R, E> passwordBytesConsumer) throws E {
		byte[] passwordBytes = SecurityUtils.asByteArray(password);
		if (password != null) {
			Arrays.fill(password, '\u0000');
		}

		try {
			return passwordBytesConsumer.apply(passwordBytes);
		} finally {
			if (passwordBytes != null) {
				Arrays.fill(passwordBytes, (byte) 0);
			}
		}
	}

}
