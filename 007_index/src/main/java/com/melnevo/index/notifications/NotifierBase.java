/*
 * Shared base for notifiers: holds the notification context and alias lookup, checks what a user
 * may see, and sends HTML mail. Permission checks rebuild a ServicePermissions object on every
 * call from the global permission and project indexes, the user group index and the global
 * permission cache. Subclasses implement checkRulesAndNotify, which the trigger calls once per
 * run.
 */
package com.melnevo.index.notifications;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.mail.MailUtils;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.user.UserAliasLookup;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Subclasses decide which users get mail and call the permission checks before revealing project
 * or user data.
 */
public abstract class NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The context for this notification. */
	protected final NotificationContext notificationContext;

	/** Helper class used to resolve aliases that were used in the username */
	protected UserAliasLookup userAliasLookup;

	public NotifierBase(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		this.notificationContext = notificationContext;
		this.userAliasLookup = userAliasLookup;
	}

	/** Checks if the given user may access the given project */
	protected boolean mayAccessProject(@NonNull User user, IProjectId projectName) throws StorageException {
		// Read access to the project decides whether a user may be mailed about it at all.
		return getServicePermissions(user, projectName).mayReadProject(projectName);
	}

	/** Checks if the given user may view the given other user (e.g. the user's email address) */
	protected boolean mayAccessUser(@NonNull User user, IProjectId projectName, String accessedUsername)
			throws StorageException {
		// Checks VIEW permission in the users scope for the accessed username, for example before
		// showing another user's email address.
		return getServicePermissions(user, projectName).hasBasicPermission(EBasicPermissionScope.USERS,
				accessedUsername, EBasicPermission.VIEW);
	}

	private ServicePermissions getServicePermissions(@NonNull User user, IProjectId projectName)
			throws StorageException {
		// The permission cache comes from the cache provider registered under "__global__".
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = notificationContext.getIndexLayer()
				.getStorageCacheProvider().getCacheProvider("__global__")
				.getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = notificationContext.getUserGroupIndex();
		ProjectIndex projectIndex = notificationContext.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);

		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);
		// Permissions are resolved for the given user and scoped to the given project.
		return new ServicePermissions(userPermissionsProvider.getUserPermissions(user), projectName, projectIndex,
				permissionIndex);
	}

	/** Sends email. */
	protected void sendEmail(User user, String subject, String mailContent) throws StorageException {
		// A missing or empty address logs a warning and skips the mail without failing.
		String emailAddress = user.getEmailAddress();
		if (StringUtils.isEmpty(emailAddress)) {
			LOGGER.warn("Can not send notification email to user " + user.getUsername()
					+ " because no email address was provided.");
			return;
		}

		try {
			// Each mail goes to one recipient as HTML.
			notificationContext.getMailUtils().sendHtmlMail(Collections.singletonList(emailAddress), subject,
					mailContent, notificationContext.getGlobalStorageSystem());
		} catch (MailUtils.MailException e) {
			// Mail failures are logged and swallowed, so callers continue with the next user; a
			// StorageException still propagates.
			LOGGER.error("Email sending failed: " + e.getMessage(), e);
		}
	}

	/** Run the notification check */
	public abstract void checkRulesAndNotify() throws StorageException;
}
