/*
 * Writes audit-trail entries as info messages on one class logger, covering logins, logouts, user
 * and group changes, log deletions, permission updates and failed permission checks. User names,
 * group names and source names are Java-escaped before logging, so control characters such as
 * newlines appear as escape sequences instead of starting new log lines. Failed permission checks
 * are filtered: each of the three permission kinds has its own fixed set, and only checks for
 * permissions in that set are written.
 */
package com.melnevo.core.log;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.user.UserGroup;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Methods to log user actions to an audit trail in the logs.
 */
public class AuditLogs {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Of the basic permissions, only failed EDIT_ROLES checks reach the audit log.
     */
    private static final Set<EBasicPermission> LOGGED_FAILED_BASIC_PERMISSIONS =
            CollectionUtils.asUnmodifiable(EnumSet.of(EBasicPermission.EDIT_ROLES));

    /**
     * Failed global checks are logged only for role editing, global role editing, and user or
     * group creation; every other global permission is ignored.
     */
    private static final Set<EGlobalPermission> LOGGED_FAILED_GLOBAL_PERMISSIONS =
            CollectionUtils.asUnmodifiable(EnumSet.of(
                    EGlobalPermission.EDIT_ROLES,
                    EGlobalPermission.EDIT_GLOBAL_ROLES,
                    EGlobalPermission.CREATE_USERS,
                    EGlobalPermission.CREATE_GROUPS)
            );

    private static final Set<EProjectPermission> LOGGED_FAILED_PROJECT_PERMISSIONS =
            CollectionUtils.asUnmodifiable(EnumSet.of(EProjectPermission.EDIT_ROLES));

    public static void userAuthentication(String username) {
        // escapeJava turns a newline inside the name into the two characters backslash and n, so
        // one event stays on one line.
        LOGGER.info("User {} has been successfully authenticated.", StringEscapeUtils.escapeJava(username));
    }

    public static void userLogout(String username) {
        LOGGER.info("User {} successfully logged out", StringEscapeUtils.escapeJava(username));
    }

    public static void deleteUser(String username) {
        LOGGER.info("User {} has been deleted", StringEscapeUtils.escapeJava(username));
    }

    public static void refusedUserOverwrite(String username, String existingSource, String synchronizationSource) {
        LOGGER.info("Refused to overwrite user {} of authentication source {} from source {}",
                StringEscapeUtils.escapeJava(username), StringEscapeUtils.escapeJava(existingSource),
                StringEscapeUtils.escapeJava(synchronizationSource));
    }

    public static void createUserGroup(String groupName, Collection<String> userNames) {
        // String.valueOf renders a list such as [a, b] as "[a, b]", and the whole text is escaped
        // as one string; a null collection is logged as "null".
        LOGGER.info("Group {} has been created with users {}", StringEscapeUtils.escapeJava(groupName),
                StringEscapeUtils.escapeJava(String.valueOf(userNames)));
    }

    public static void updateGroup(UserGroup oldGroup, UserGroup newGroup) {
        // The name comes from newGroup only; oldGroup supplies just the previous member list for
        // the before and after comparison.
        LOGGER.info("Group {} has been updated; users before: {}, after: {}",
                StringEscapeUtils.escapeJava(newGroup.getName()),
                StringEscapeUtils.escapeJava(String.valueOf(oldGroup.getUserNames())),
                StringEscapeUtils.escapeJava(String.valueOf(newGroup.getUserNames())));
    }

    public static void globalLogDeletion(String logName) {
        AuditLogs.LOGGER.info("Deleted " + logName);
    }

    public static void projectLogDeletion(String logName, PublicProjectId projectId) {
        AuditLogs.LOGGER.info("Deleted " + logName + " of project " + projectId);
    }

    public static void permissionUpdate(String updateMessage) {
        AuditLogs.LOGGER.info(updateMessage);
    }

    public static void failedBasicPermissionCheck(EBasicPermission permission, String message) {
        // The caller builds the full message text, which is logged unchanged; permissions outside
        // the set produce no entry at all.
        if (LOGGED_FAILED_BASIC_PERMISSIONS.contains(permission)) {
            AuditLogs.LOGGER.info(message);
        }
    }

    public static void failedGlobalPermissionCheck(EGlobalPermission permission, String message) {
        if (LOGGED_FAILED_GLOBAL_PERMISSIONS.contains(permission)) {
            AuditLogs.LOGGER.info(message);
        }
    }

    public static void failedProjectPermissionCheck(EProjectPermission permission, String message) {
        if (LOGGED_FAILED_PROJECT_PERMISSIONS.contains(permission)) {
            AuditLogs.LOGGER.info(message);
        }
    }
}
