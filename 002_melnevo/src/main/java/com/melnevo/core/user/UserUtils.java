package com.melnevo.core.user;

import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.SecurityUtils;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.melnevo.HashedStoredPasswordAuthenticator;
import com.melnevo.core.authenticate.melnevo.accesskeys.AccessKey;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.PermissionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Helper methods for dealing with Users. */
public final class UserUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the administrator group granting full access */
	public static final String ADMINISTRATOR_GROUP_NAME = "Administrators";

	/** The default user ID for the user named {@link #ADMIN_USER_NAME} */
	public static final String ADMIN_USER_NAME = "admin";

	/** The default password for the user named {@link #ADMIN_USER_NAME} that is also a default administrator. */
	public static final String DEFAULT_ADMIN_USER_PASSWORD = "admin";

	/**
	 * The default authenticator for a user named "admin". When a user with username "admin" tries to login, we check
	 * whether this authenticator matches his inputs.
	 */
	private static final String DEFAULT_ADMIN_AUTHENTICATOR = new HashedStoredPasswordAuthenticator()
			.generateNewAuthenticator(StringUtils.stringToBytes(DEFAULT_ADMIN_USER_PASSWORD));

	/**
	 * Creates a default user (admin/admin) that is also a default administrator.
	 * <p>
	 * This is useful in cases where no other user is available.
	 * <ul>
	 * <li>Nothing happens if there is at least one user in the user index.
	 * <li>If the Administrator group already exists (which it shouldn't since we prevented the creation of the admin
	 * user before), this group will be reused instead of creating a new one.
	 * </ul>
	 */
	public static void createDefaultUser(IndexLayer indexLayer) throws StorageException {
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);

		// Returns early only when users exist and forced creation is off, so with the force
		// property set the admin group, roles and permissions are written again even on a
		// populated index.
		if (!userIndex.isEmpty() && !MelnevoSystemProperties.FORCE_ADMIN_CREATION.getValue()) {
			return;
		}

		String authenticator = DEFAULT_ADMIN_AUTHENTICATOR;

		// Reuses an existing "Administrators" group so a second run does not replace the stored
		// group and lose its members.
		UserGroup adminGroup = groupIndex.getUserGroup(ADMINISTRATOR_GROUP_NAME);
		if (adminGroup == null) {
			adminGroup = new UserGroup(ADMINISTRATOR_GROUP_NAME);
		}

		// With admin creation prevented, the group, default roles and admin permissions are still
		// written, just with no user in the group.
		if (!MelnevoSystemProperties.PREVENT_ADMIN_CREATION.getValue()) {
			User user = new User(ADMIN_USER_NAME, "Default", "Administrator", "", authenticator);
			// Membership is recorded on both sides, in the group and in the user, so lookups
			// through either index agree.
			adminGroup.addUser(user);
			user.addGroup(adminGroup);

			userIndex.setUser(user, indexLayer.getMessageBroker());
		}
		// Stored after the user so the group holds the new member; written even when no user was
		// created.
		groupIndex.setGroup(adminGroup);

		PermissionUtils.createDefaultRoles(permissionIndex);
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
	}

	/** Creates a user entry for an anonymous user. */
	public static User createTemporaryUser(String username, String emailAddress) {
		// The authenticator "DenyAll" is stored in place of a credential, so this user carries no
		// password of its own.
		return new User(username, "", "", emailAddress, "DenyAll");
	}

	/** Registers the default admin access token for the {@link #ADMIN_USER_NAME} user with password "admin". */
	public static void createDefaultAdminToken(GlobalStorageSystem storageSystem) throws StorageException {
		EncryptedAccessKeyIndex encryptedAccessKeyIndex = storageSystem
				.openGlobalIndex(EncryptedAccessKeyIndex.class);

		// Uses the same hashed authenticator as the default admin password, so the default token
		// matches that password.
		AccessKey key = new AccessKey(DEFAULT_ADMIN_AUTHENTICATOR);

		encryptedAccessKeyIndex.addAccessKey(ADMIN_USER_NAME, key);
	}

	/**
	 * Checks whether an existing user may be overwritten by a provisioned user.
	 *
	 * @param existingUser The user already present in the index, or {@code null} if no user with the same name exists.
	 * @param incomingUser The user from the provisioning/synchronization source.
	 * @return {@code true} if the incoming user is allowed to overwrite the existing one.
	 */
	public static boolean mayProvisionUser(@Nullable User existingUser, User incomingUser) {
		if (existingUser == null) {
			return true;
		}

		// Overwriting is allowed only when both authenticators are equal; a user from another
		// source, or one whose authenticator is null on only one side, is refused.
		return Objects.equals(existingUser.getAuthenticator(), incomingUser.getAuthenticator());
	}

	private static Optional<String> authenticatorSource(@Nullable String authenticator) {
		if (authenticator == null) {
			return Optional.empty();
		}

		// Goes through the sanitizer so only the sanitized form, never the raw authenticator,
		// reaches the audit log and warnings.
		String authModeName = AuthenticationManager.getInstance().sanitizeAuthenticator(authenticator);
		return Optional.ofNullable(authModeName);
	}

	/**
	 * Updates the user in the given index while retaining group memberships, aliases, and custom fields previously
	 * synced.
	 */
	public static boolean updateUserInIndex(UserIndex userIndex, User user, @Nullable String additionalDetailsField,
			IMessageBroker messageBroker) throws StorageException {
		User existingUser = userIndex.getUser(user.getUsername());

		if (existingUser != null && !UserUtils.mayProvisionUser(existingUser, user)) {
			String existingSource = authenticatorSource(existingUser.getAuthenticator()).orElse("<none>");
			String synchronizationSource = authenticatorSource(user.getAuthenticator()).orElse("<none>");
			// Refusal is the default; with the toggle enabled the user is still overwritten but a
			// warning is logged.
			if (!EFeatureToggle.ALLOW_OVERWRITING_USERS_FROM_DIFFERENT_AUTH_SOURCE.isEnabled()) {
				AuditLogs.refusedUserOverwrite(user.getUsername(), existingSource, synchronizationSource);
				LOGGER.warn(
						"Refused to overwrite existing user '{}' from a different authentication source"
								+ " during synchronization. Existing source: '{}', synchronization source: '{}'.",
						user.getUsername(), existingSource, synchronizationSource);
				return false;
			}

			LOGGER.warn("Overwriting existing user '{}' from a different authentication source ('{}' -> '{}')",
					user.getUsername(), existingSource, synchronizationSource);
		}

		if (existingUser != null) {
			// Groups and aliases always come from the stored user, so a sync can never change
			// them, only the other profile data.
			user.setGroupIds(existingUser.getGroupIds());
			user.setAliases(existingUser.getAliases());
			HashMap<String, String> details = existingUser.getAdditionalDetailsMap();
			// The named field is dropped from the old details so the incoming value wins; all
			// other old details are copied over and replace incoming keys with the same name.
			if (additionalDetailsField != null) {
				details.remove(additionalDetailsField);
			}
			user.getAdditionalDetailsMap().putAll(details);
		}
		userIndex.setUser(user, messageBroker);
		return true;
	}

	/** Sanitizes a user object and returns it. */
	public static <T extends User> T sanitizeUser(T user) {
		// Null passes through unchanged so callers can sanitize optional lookups without checking.
		if (user == null) {
			return null;
		}

		preventAuthLeakage(user);

		return user;
	}

	private static void preventAuthLeakage(User user) {
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance();
		// Replaces the authenticator in place on the given object, so the caller's instance itself
		// is changed.
		user.setAuthenticator(authenticationManager.sanitizeAuthenticator(user.getAuthenticator()));
	}

	/**
	 * Deletes a user, by removing the user entry from the {@link UserIndex} and all mappings from the
	 * {@link UserGroupIndex}.
	 */
	public static void deleteUser(User user, IndexLayer indexLayer, IMessageBroker messageBroker)
			throws StorageException {
		// Audit entry is written before any removal, so it exists even if a later step fails.
		AuditLogs.deleteUser(user.getUsername());

		UserGroupIndex userGroupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		SessionIndex sessionIndex = indexLayer.openGlobalIndex(SessionIndex.class);
		UserSatisfactionStatusIndex userSatisfactionStatusIndex = indexLayer
				.openGlobalIndex(UserSatisfactionStatusIndex.class);
		EncryptedAccessKeyIndex accessKeyIndex = indexLayer.openGlobalIndex(EncryptedAccessKeyIndex.class);

		// All removals run under the user's update lock so a concurrent update cannot recreate the
		// user half-deleted.
		userIndex.runWithUserUpdateLock(user.getUsername(), () -> {
			UserGroupUtils.removeFromAllGroups(user, userGroupIndex, messageBroker);
			// Sessions and access keys are removed along with the user so no existing login keeps
			// working after deletion.
			UserUtils.invalidateUserSession(user.getUsername(), sessionIndex, messageBroker);
			accessKeyIndex.removeAccessKey(user.getUsername());
			userIndex.removeUser(user.getUsername(), messageBroker);
			userSatisfactionStatusIndex.removeUserSatisfactionStatus(user.getUsername());
		});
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
	 * Invalidate all sessions of the given user by removing them from the given {@link SessionIndex} and by sending a
	 * message over the {@link IMessageBroker} to notify all session caches that the user's sessions are invalid.
	 */
	public static void invalidateUserSession(String userName, SessionIndex sessionIndex, IMessageBroker messageBroker)
			throws StorageException {
		List<String> invalidatedTokens = sessionIndex.removeTokensForUsers(Collections.singletonList(userName));
		for (String invalidatedToken : invalidatedTokens) {
			// One message per token so every node drops that token from its session cache, not
			// just this one.
			messageBroker.sendMessage("invalidate-session-cache-token", invalidatedToken);
		}
	}

	/**
	 * Converts the given char array containing a password into a byte array using
	 * {@link SecurityUtils#asByteArray}, passes those bytes to the given consumer, and then overwrites the given char
	 * and byte arrays with zeros to remove them from memory.
	 */
	public static <E extends Exception, R> R wipeAfterUse(char[] password,
			FunctionWithException<byte[], R, E> passwordBytesConsumer) throws E {
		byte[] passwordBytes = SecurityUtils.asByteArray(password);
		// The char array is wiped before the consumer runs, so the consumer must use only the
		// bytes; a null password is allowed.
		if (password != null) {
			Arrays.fill(password, '\0');
		}
		try {
			return passwordBytesConsumer.apply(passwordBytes);
		} finally {
			// Wiping in finally clears the bytes even when the consumer throws.
			if (passwordBytes != null) {
				Arrays.fill(passwordBytes, (byte) 0);
			}
		}
	}

	/** Constructor. */
	private UserUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
