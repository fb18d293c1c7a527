/*
 * Imports a Melnevo user group whose members come from a GitHub application. importGroup looks up
 * the existing group and asks findUsersForGroup for the GitHub members that already exist as
 * Melnevo users. It then either removes the group and its roles when that set is empty, or
 * rebuilds the group with exactly those members under the group index's update lock. All
 * collaborators arrive through the constructor and are kept in final fields, so one instance
 * serves repeated imports against the same indexes.
 */
package com.melnevo.core.authenticate.github;

import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.IImportGroupsStrategy;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Strategy for importing a {@link UserGroup} with imported users from GitHub. This strategy defines how the groups are
 * imported from the GitHub app.
 */
class GitHubApplicationImportGroupsStrategy implements IImportGroupsStrategy {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NamedApplication application;
    private final UserGroupIndex groupIndex;
    private final UserIndex userIndex;
    private final IMessageBroker messageBroker;
    private final AccessTokenIndex accessTokenIndex;
    private final PermissionIndex permissionIndex;

    public GitHubApplicationImportGroupsStrategy(NamedApplication application, UserGroupIndex groupIndex,
                                                 UserIndex userIndex, IMessageBroker messageBroker,
                                                 AccessTokenIndex accessTokenIndex,
                                                 PermissionIndex permissionIndex) {
        this.application = application;
        this.groupIndex = groupIndex;
        this.userIndex = userIndex;
        this.messageBroker = messageBroker;
        this.accessTokenIndex = accessTokenIndex;
        this.permissionIndex = permissionIndex;
    }

    @Override
    public List<String> importGroup(String groupName) throws AuthenticationToolException, StorageException {
        // The group must already exist in Melnevo; the import only refreshes membership and never
        // creates a group, so an unknown name fails with AuthenticationEntityNotFoundException.
        UserGroup group = groupIndex.getUserGroup(groupName);
        if (group == null) {
            throw new AuthenticationEntityNotFoundException("Group " + groupName + " not found in Melnevo!");
        }

        Set<String> usersForGroup = findUsersForGroup(group);
        // A group with no matching Melnevo users is removed along with its roles instead of
        // being kept empty.
        if (usersForGroup.isEmpty()) {
            UserGroupUtils.removeGroupAndRolesWithoutPermissionCheck(group, groupIndex, userIndex, messageBroker,
                    permissionIndex);
            return Collections.emptyList();
        }

        // Holding the index's update lock keeps the rebuild, the user-to-group assignment and the
        // audit entry together, so other updates that take this lock cannot interleave with them;
        // the finally block releases it even when a step throws.
        Lock updateLock = groupIndex.getUpdateLock();
        updateLock.lock();
        try {
            // A fresh group copying the old group's name, authenticator and remote identifiers is
            // filled, so members no longer in the GitHub team are dropped instead of merged; for
            // example old members {a, b} and GitHub members {b, c}, both existing in Melnevo,
            // yield {b, c}.
            UserGroup updatedGroup = new UserGroup(group.getName(), group.getAuthenticationTool(),
                    group.getRemoteGroup(), group.getRemoteServer());
            updatedGroup.addUserNames(usersForGroup);
            UserGroupUtils.addToGroup(updatedGroup, usersForGroup, userIndex, groupIndex, messageBroker);
            AuditLogs.updateGroup(group, updatedGroup);
            // The names come from a HashSet, so their order in the returned list is not defined.
            return usersForGroup.stream().toList();
        } finally {
            updateLock.unlock();
        }
    }

    private Set<String> findUsersForGroup(UserGroup group) throws AuthenticationToolException, StorageException {
        LOGGER.debug("Importing group '{}' from GitHub application '{}'", group.getName(), application.name());
        // When GitHub reports no members for the group, the group and its roles are removed here
        // already and an empty set is returned.
        Set<String> githubUsernames = GitHubAuthenticationUtils.getUserNamesFromApplicationGroup(application, group,
                accessTokenIndex);
        if (githubUsernames.isEmpty()) {
            UserGroupUtils.removeGroupAndRolesWithoutPermissionCheck(group, groupIndex, userIndex, messageBroker,
                    permissionIndex);
            return Collections.emptySet();
        }

        LOGGER.debug("Found {} members in GitHub team '{}'", githubUsernames.size(), group.getName());
        Set<String> usersForGroup = new HashSet<>();
        // only team members that already have an entry in the user index are added to the group
        for (String username : githubUsernames) {
            // A storage failure for one user is logged and that user is skipped, so one failed
            // lookup does not abort the import of the remaining members.
            try {
                User existingUser = userIndex.getUser(username);
                if (existingUser != null) {
                    usersForGroup.add(username);
                }
            } catch (StorageException e) {
                LOGGER.error("Failed to import user '{}' from GitHub: {}", username, e.getMessage(), e);
            }
        }
        return usersForGroup;
    }
}
