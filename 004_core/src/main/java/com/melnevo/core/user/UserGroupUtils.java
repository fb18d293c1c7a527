package com.melnevo.core.user;

import com.melnevo.core.authenticate.AuthenticationRequestHandler;
import com.melnevo.core.permissions.PermissionIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Contains utility methods for updating {@link User}s {@link UserGroup}s across the {@link UserIndex} and
 * {@link UserGroupIndex}
 */
public class UserGroupUtils {

	private static final String SERVICE_NAME = "debug-user-group-mapping";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Removes a user from all groups */
	public static void removeFromAllGroups(User user, UserGroupIndex groupIndex, IMessageBroker messageBroker)
			throws StorageException {
		// The copy fixes the iteration order so that index i in the fetched groups lines up with
		// the same group id when logging a missing group.
		List<String> groupIds = new ArrayList<>(user.getGroupIds());
		List<UserGroup> groups = groupIndex.getUserGroups(groupIds);
		List<UserGroup> groupsToPersist = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			UserGroup group = groups.get(i);

			// A null entry means the user references a group the index no longer holds; it is
			// logged and skipped rather than failing the whole removal.
			if (group != null) {
				group.removeUser(user);
				groupsToPersist.add(group);
			} else {
				logErrorMessage("Group " + groupIds.get(i) + " not found in group index when removing user " + user
						+ " from all groups");
			}
		}
		// Only groups that were found are written back; the user's group ids are cleared
		// regardless, so dangling ids are dropped too.
		groupIndex.setGroups(groupsToPersist);
		user.setGroupIds(new HashSet<>());

		// Group membership feeds access tokens, so cached tokens are dropped after every
		// membership change.
		invalidateCaches(messageBroker);
	}

	/**
	 * Updates the users in the group in the {@link UserIndex} based on the given new {@link UserGroup}.
	 */
	public static void updateGroupMembership(UserGroup existingGroup, UserGroup newGroup, UserIndex userIndex,
			UserGroupIndex groupIndex, IMessageBroker messageBroker) throws StorageException {
		// Users only in the old group are removed, users only in the new group are added, and
		// users in both are touched only when the name changes.
		Set<String> oldUserNames = existingGroup.getUserNames();
		Set<String> newUserNames = newGroup.getUserNames();
		List<User> usersToPersist = new ArrayList<>();

		//users that have been removed from the group
		List<User> removedUsers = getExistingUsers(userIndex,
				CollectionUtils.subtract(oldUserNames, newUserNames),
				userName -> "User " + userName + " not found when renaming " + existingGroup
						.getName() + " to group " + newGroup.getName() + " and updating group memberships");

		for (User user : removedUsers) {
			user.removeGroup(existingGroup);
			usersToPersist.add(user);
		}

		Set<String> addedUsers = CollectionUtils.subtract(newUserNames, oldUserNames);
		// This persists the new group and the added users itself, before the removed and renamed
		// users are written below.
		addToGroup(newGroup, addedUsers, userIndex, groupIndex, messageBroker);

		//rename group
		if (!existingGroup.getName().equals(newGroup.getName())) {
			// Kept users still hold the old group under its old name, so on a rename they swap it
			// for the new one.
			List<User> keptUsers = getExistingUsers(userIndex,
					CollectionUtils.intersectionSet(newUserNames, oldUserNames),
					userName -> "User " + userName + " not found when updating users for existing group " + existingGroup
							.getName() + " and new group " + newGroup.getName());
			for (User user : keptUsers) {
				user.removeGroup(existingGroup);
				user.addGroup(newGroup);
				usersToPersist.add(user);
			}
		}
		// One batch write for removed and renamed users; added users were already written by
		// addToGroup.
		userIndex.setUsers(usersToPersist, messageBroker);

		invalidateCaches(messageBroker);
	}

	/** Tries to get existing users for the given names from the {@link UserIndex}. Skips and logs all non-existing users.*/
	private static List<User> getExistingUsers(UserIndex userIndex,
			Set<String> userNames, Function<String, String> userNotFoundMessageCreator) throws StorageException {
		List<User> result = new ArrayList<>();
		// The ordered copy lets index i of the lookup result be matched back to its username for
		// the error message.
		List<String> userNamesOrdered = new ArrayList<>(userNames);

		List<User> users = userIndex.getUsers(userNamesOrdered);
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i) != null) {
				result.add(users.get(i));
			} else {
				logErrorMessage(userNotFoundMessageCreator.apply(userNamesOrdered.get(i)));
			}
		}

		return result;
	}

	/**
	 * Clears both sides of the membership: each existing user loses the group and its id, then the
	 * group's name set is emptied.
	 */
	public static void removeAllUsersFromGroup(UserGroup group, UserIndex userIndex, UserGroupIndex groupIndex,
			IMessageBroker messageBroker) throws StorageException {
		List<User> users = getExistingUsers(userIndex, group.getUserNames(),
				userName -> "User " + userName + " not found when removing all users from group " + group.getName());

		List<User> usersToPersist = new ArrayList<>();

		for (User user : users) {
			user.removeGroup(group);

			Set<String> groupIds = user.getGroupIds();
			// Removes the group's subject id from the user's id set as well as the group itself.
			groupIds.remove(group.getSubjectId());
			user.setGroupIds(groupIds);
			usersToPersist.add(user);
		}

		group.setUserNames(Collections.emptySet());
		groupIndex.setGroup(group);
		userIndex.setUsers(usersToPersist, messageBroker);

		invalidateCaches(messageBroker);
	}

	/**
	 * Deletes the given group: removes all users from it, deletes its project role assignments and removes it from the
	 * group index. Checks no permission of the current user, so it is meant for system actions such as the
	 * synchronization with a remote server.
	 */
	public static void removeGroupAndRolesWithoutPermissionCheck(UserGroup group, UserGroupIndex groupIndex,
			UserIndex userIndex, IMessageBroker messageBroker, PermissionIndex permissionIndex) throws StorageException {
		removeAllUsersFromGroup(group, userIndex, groupIndex, messageBroker);
		permissionIndex.deleteProjectRolesForGroup(group.getName());
		groupIndex.removeGroup(group.getName());
	}

	/** Adds the given group to the users and the given users to the group. */
	public static void addToGroup(UserGroup group, Set<String> userNames,
			UserIndex userIndex, UserGroupIndex groupIndex, IMessageBroker messageBroker) throws StorageException {
		List<User> users = getExistingUsers(userIndex, userNames,
				userName -> "User " + userName + " not found when adding user to group " + group.getName());
		List<User> usersToPersist = new ArrayList<>();

		for (User user : users) {
			user.addGroup(group);
			// The group id is recorded on the user besides the group object, so both views stay in
			// step.
			user.addGroupIds(Collections.singleton(group.getSubjectId()));
			usersToPersist.add(user);
			group.addUser(user);
		}
		// The group is persisted once after all users are added, not per user.
		groupIndex.setGroup(group);
		userIndex.setUsers(usersToPersist, messageBroker);
	}

	/** Invalidates the access token cache */
	public static void invalidateCaches(IMessageBroker messageBroker) {
		AuthenticationRequestHandler.clearAccessTokenCache(messageBroker);
	}

	/** Creates a new {@link UserGroup} with the given name if the group doesn't exist, and otherwise returns the existing one */
	public static UserGroup getOrCreateUserGroup(GlobalStorageSystem globalStorageSystem, String userGroupName)
			throws StorageException {
		// Lookup and creation are not under a lock, so two concurrent callers may both create the
		// group.
		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		UserGroup group = groupIndex.getUserGroup(userGroupName);
		if (group == null) {
			group = new UserGroup(userGroupName);
			groupIndex.setGroup(group);
		}
		return group;
	}

	private static void logErrorMessage(String message) {
		// Every inconsistency message points to the repair service so operators know how to
		// resolve it.
		LOGGER.error(message + ". Consider using the service " + SERVICE_NAME + " to fix the inconsistencies.");
	}

	/**
	 * Adds the user to the groups with the given names.
	 */
	public static void addUserToGroups(User user, List<String> groupNames, UserGroupIndex userGroupIndex)
			throws StorageException {
		// An empty list returns early without taking the lock or writing anything.
		if (groupNames.isEmpty()) {
			return;
		}
		// The group index update lock serialises read-modify-write of group membership; it is
		// released in finally even when storage fails.
		Lock lock = userGroupIndex.getUpdateLock();
		lock.lock();
		try {
			List<UserGroup> groups = userGroupIndex.getUserGroups(groupNames);
			for (int i = 0; i < groups.size(); i++) {
				UserGroup group = groups.get(i);
				if (group == null) {
					// A missing group is only warned about; the user is still added to the
					// remaining groups.
					LOGGER.warn("Failed to add " + user.getUsername() + " to group! The group " + groupNames.get(i)
							+ " does not exist!");
					continue;
				}
				user.addGroup(group);
				group.addUser(user);
			}
			// Null entries for missing groups are filtered out so only existing groups are written
			// back.
			userGroupIndex.setGroups(CollectionUtils.filter(groups, Objects::nonNull));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the user from the groups with the given names.
	 */
	public static void removeUserFromGroups(User user, List<String> groupNames, UserGroupIndex userGroupIndex)
			throws StorageException {
		if (groupNames.isEmpty()) {
			return;
		}
		Lock lock = userGroupIndex.getUpdateLock();
		lock.lock();
		try {
			List<UserGroup> groups = userGroupIndex.getUserGroups(groupNames);
			for (int i = 0; i < groups.size(); i++) {
				UserGroup group = groups.get(i);
				if (group == null) {
					// A group gone from the index can only be removed from the user by name, since
					// there is no group object.
					user.removeGroupByName(groupNames.get(i));
					continue;
				}
				user.removeGroup(group);
				group.removeUser(user);
			}
			// The user itself is not persisted here; callers must store it.
			userGroupIndex.setGroups(CollectionUtils.filter(groups, Objects::nonNull));
		} finally {
			lock.unlock();
		}
	}
}
