package com.melnevo.service.user;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Service to check for inconsistent user-group mappings and fix them. A user-group mapping is represented by the
 * {@link User#getGroupIds()} and {@link UserGroup#getUserNames()} field. A User or UserGroup can contain entries that
 * point to non-existing groups or users.
 * This service does not check for inconsistencies in permissions, which references groups or users.
 */
@Path("api/debug/user-group-mapping")
public class UserGroupMappingDebugService extends ApiBase {

	/**
	 * Indexes and their snapshots are stored in fields by setup() on every request, so every
	 * helper below reads the state loaded at the start of the current call.
	 */
	private UserIndex userIndex;
	private UserGroupIndex groupIndex;
	/**
	 * Snapshot keyed by group name; used both to detect unknown groups and to fetch the group
	 * objects that get rewritten.
	 */
	private Map<String, UserGroup> groupIndexEntries;
	/**
	 * Snapshot keyed by user name; a null lookup here is what marks a user name in a group as
	 * unknown.
	 */
	private Map<String, User> userIndexEntries;

	/** Finds inconsistent user-group mappings */
	@GET
	@Operation(summary = "Get inconsistent user-group mappings",
			description = "Returns inconsistent user-group mappings.It only adds missing group-memberships to user "
					+
					"profiles and missing users to groups.and is "
					+
					"not guarded against concurrent changes to user profiles or groups!",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getInconsistentUserGroupMappings() throws StorageException {
		// Must run first; the four collectors read the snapshot maps, which are only set here.
		setup();
		SetMap<String, String> unknownUsersInGroups = getUnknownUsersInGroups();
		SetMap<String, String> missingGroupsInUserProfiles = getMissingGroupsInUserProfiles();
		SetMap<String, String> missingUsersInGroups = getMissingUsersInGroups();
		SetMap<String, String> unknownGroupsInUserProfiles = getUnknownGroupsInUserProfiles();
		return generateResultMessage(unknownUsersInGroups,
				missingUsersInGroups, unknownGroupsInUserProfiles, missingGroupsInUserProfiles);
	}

	/**
	 * Fixes inconsistent user-group mappings by adding missing group memberships to user profiles and missing users
	 * to groups.
	 */
	@POST
	@Operation(summary = "Fix inconsistent user-group mappings",
			description = "Fixes and returns inconsistent user-group mappings. This does not change permissions of " +
					"users or groups. The service only adds missing group-memberships to user profiles and missing " +
					"users to groups and is not guarded against concurrent changes to user profiles or groups!",
			tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String fixInconsistentUserGroupMappings() throws StorageException {
		setup();
		SetMap<String, String> unknownUsersInGroups = getUnknownUsersInGroups();
		SetMap<String, String> missingGroupsInUserProfiles = getMissingGroupsInUserProfiles();
		SetMap<String, String> missingUsersInGroups = getMissingUsersInGroups();
		SetMap<String, String> unknownGroupsInUserProfiles = getUnknownGroupsInUserProfiles();
		// The four maps are computed before any write, so the report returned afterwards describes
		// the state before the fix, not after it.
		String message = fixInconsistencies(unknownUsersInGroups, missingGroupsInUserProfiles, missingUsersInGroups,
				unknownGroupsInUserProfiles);
		return generateResultMessage(unknownUsersInGroups, missingUsersInGroups, unknownGroupsInUserProfiles,
				missingGroupsInUserProfiles) + message;
	}

	/**
	 * Open user and group index and build up index maps.
	 */
	private void setup() throws StorageException {
		userIndex = openGlobalIndex(UserIndex.class);
		groupIndex = openGlobalIndex(UserGroupIndex.class);
		// Taken once; later changes by other requests are not seen and may be overwritten by the
		// fix.
		groupIndexEntries = groupIndex.getAllUserGroups().toMap();
		userIndexEntries = userIndex.getAllEntries().toMap();
	}

	/**
	 * Fixes inconsistent user-group mappings. Modifies the groups and user profiles in the database.
	 * Warns if groups imported from an external authentication tool are modified.
	 */
	private String fixInconsistencies(SetMap<String, String> unknownUsersInGroups,
			SetMap<String, String> missingGroupsInUserProfiles,
			SetMap<String, String> missingUsersInGroups,
			SetMap<String, String> unknownGroupsInUserProfiles) throws StorageException {
		// Profiles are rewritten before groups; both use the same snapshot, so the order does not
		// change the result.
		fixInconsistentUserProfiles(unknownGroupsInUserProfiles, missingGroupsInUserProfiles);
		Set<String> externallySynchronizedUpdatedGroups = fixInconsistentGroups(unknownUsersInGroups,
				missingUsersInGroups);
		// Only groups not managed by Melnevo trigger the warning; an empty string means nothing
		// extra is appended to the report.
		if (!externallySynchronizedUpdatedGroups.isEmpty()) {
			return "\n\nWarning!\n\nFixed inconsistent groups synchronized form third party authentication "
					+ "tools. Please synchronize groups and users again via the groups and users page in the UI.\n"
					+ "\nGroups: " + externallySynchronizedUpdatedGroups;
		}
		return "";
	}

	/**
	 * Removes unknown groups and adds missing groups to the user profiles of each modified user.
	 */
	private void fixInconsistentUserProfiles(SetMap<String, String> toRemove,
			SetMap<String, String> toAdd) throws StorageException {
		List<User> changedUsers = new ArrayList<>();
		// Keys of both maps are merged so that a user with removals and additions is written once
		// with both applied.
		for (String userName : CollectionUtils.unionSet(toRemove.getKeys(), toAdd.getKeys())) {
			// Every key comes from the snapshot's existing users (unknown groups are keyed by
			// existing user, missing groups filter to existing users), so this lookup is not null.
			User user = userIndexEntries.get(userName);
			// Copied into a new set so removal and addition do not touch the snapshot's collection
			// in place.
			Set<String> groupNames = new HashSet<>(user.getGroupIds());
			// Removal before addition; the two sets cannot overlap, because removed groups do not
			// exist and added groups do.
			groupNames.removeAll(toRemove.getCollectionOrEmpty(userName));
			groupNames.addAll(toAdd.getCollectionOrEmpty(userName));
			user.setGroupIds(groupNames);
			changedUsers.add(user);
		}
		// Called even when the list is empty, in which case no user changes.
		userIndex.setUsers(changedUsers, serviceInfo.getMessageBroker());
	}

	/**
	 * Removes unknown users from and adds missing users to each modified group. Returns the names of the updated
	 * groups that are not managed by Melnevo itself.
	 */
	private Set<String> fixInconsistentGroups(SetMap<String, String> toRemove,
			SetMap<String, String> toAdd)
			throws StorageException {
		List<UserGroup> updatedGroups = new ArrayList<>();
		Set<String> externallySynchronizedUpdatedGroups = new HashSet<>();
		// for each modified group, remove unknown and add missing users to group
		for (String groupName : CollectionUtils.unionSet(toRemove.getKeys(), toAdd.getKeys())) {
			// Keys come from existing groups only (unknown users are keyed by existing group,
			// missing users filter to existing groups), so this is not null.
			UserGroup group = groupIndexEntries.get(groupName);
			Set<String> userNames = new HashSet<>(group.getUserNames());
			// Any group whose authentication tool is not MELNEVO is recorded, because an
			// external sync may bring back the old membership.
			if (group.getAuthenticationTool() != EAuthenticationTool.MELNEVO) {
				externallySynchronizedUpdatedGroups.add(groupName);
			}
			userNames.removeAll(toRemove.getCollectionOrEmpty(groupName));
			userNames.addAll(toAdd.getCollectionOrEmpty(groupName));
			group.setUserNames(userNames);
			updatedGroups.add(group);
		}
		groupIndex.setGroups(updatedGroups);
		return externallySynchronizedUpdatedGroups;
	}

	/**
	 * Encodes unknown or missing user-group mappings.
	 */
	private static String generateResultMessage(SetMap<String, String> unknownUsersInGroups,
			SetMap<String, String> missingUsersInGroups,
			SetMap<String, String> unknownGroupsInUserProfiles,
			SetMap<String, String> missingGroupsInUserProfiles) {
		StringBuilder stringBuilder = new StringBuilder();
		// Counts single user-group pairs, not keys; e.g. one group with two unknown users and one
		// user missing one group gives 3.
		int numIssues = unknownUsersInGroups.getValueCount() + missingUsersInGroups.getValueCount()
				+ unknownGroupsInUserProfiles.getValueCount() + missingGroupsInUserProfiles.getValueCount();
		stringBuilder.append("Found ").append(numIssues)
				.append(" issues.\n" + "Please use fixInconsistentUserGroupMappings service " +
						"to automatically fix these issues.\n\n");
		stringBuilder.append("Groups\n");
		appendCategoryToStringBuilder(unknownUsersInGroups, "Unknown Users", "Unknown users in group ",
				stringBuilder);
		appendCategoryToStringBuilder(missingUsersInGroups, "Missing Users", "Users missing in group ",
				stringBuilder);
		stringBuilder.append("User Profiles\n");
		appendCategoryToStringBuilder(unknownGroupsInUserProfiles, "Unknown Groups",
				"Unknown groups in user profile ", stringBuilder);
		appendCategoryToStringBuilder(missingGroupsInUserProfiles, "Missing Groups",
				"Groups missing in user profile ", stringBuilder);
		return stringBuilder.toString();
	}

	private static void appendCategoryToStringBuilder(
			SetMap<String, String> messageCategoryElements,
			String category, String messagePrefix, StringBuilder stringBuilder) {
		stringBuilder.append("\t").append(category).append("\n");
		// Keys and values are sorted so that the report is the same for the same data.
		for (String key : CollectionUtils.sort(messageCategoryElements.getKeys())) {
			List<String> value = CollectionUtils.sort(messageCategoryElements.getCollection(key));
			stringBuilder.append("\t\t").append(messagePrefix).append(key)
					.append(": ").append(StringUtils.concat(value, ", ")).append("\n");
		}
		// The category header is always written; "none" marks an empty category.
		if (messageCategoryElements.size() == 0) {
			stringBuilder.append("\t\tnone\n");
		}
	}

	/**
	 * Collects all unknown users in all groups. Does not check for permissions of the user profile!
	 */
	private SetMap<String, String> getUnknownUsersInGroups() {
		SetMap<String, String> unknownUsersInGroups = new SetMap<>();
		for (Map.Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
			String groupName = group.getKey();
			// A user name in a group with no user entry is unknown; the fix removes it from the
			// group.
			group.getValue().getUserNames().stream().filter(username -> userIndexEntries.get(username) == null)
					.forEach(username -> unknownUsersInGroups.add(groupName, username));
		}
		return unknownUsersInGroups;
	}

	/** Collects all groups missing in all user profiles of a group. */
	private SetMap<String, String> getMissingGroupsInUserProfiles() {
		SetMap<String, String> missingGroupsInUserProfiles = new SetMap<>();
		for (Map.Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
			String groupName = group.getKey();
			// Only existing users count here; unknown users are reported by
			// getUnknownUsersInGroups instead, so no pair is reported twice.
			group.getValue().getUserNames()
					.stream()
					.filter(username -> userIndexEntries.get(username) != null &&
							!userIndexEntries.get(username).getGroupIds().contains(groupName))
					.forEach(username -> missingGroupsInUserProfiles.add(username, groupName));
		}
		return missingGroupsInUserProfiles;
	}

	/** Collects all unknown groups in all user profiles. */
	private SetMap<String, String> getUnknownGroupsInUserProfiles() {
		SetMap<String, String> unknownGroupsInUserProfiles = new SetMap<>();
		for (Map.Entry<String, User> user : userIndexEntries.entrySet()) {
			String userName = user.getKey();
			// A group id in a profile with no group entry is unknown; the fix removes it from the
			// profile.
			user.getValue().getGroupIds().stream().filter(groupName -> groupIndexEntries.get(groupName) == null)
					.forEach(groupName -> unknownGroupsInUserProfiles.add(userName, groupName));
		}
		return unknownGroupsInUserProfiles;
	}

	/** Collects all missing users in a group. */
	private SetMap<String, String> getMissingUsersInGroups() {
		SetMap<String, String> missingUsersInGroups = new SetMap<>();
		for (Map.Entry<String, User> user : userIndexEntries.entrySet()) {
			String userName = user.getKey();
			user.getValue().getGroupIds()
					.stream()
					.filter(groupName -> groupIndexEntries.get(groupName) != null &&
							!groupIndexEntries.get(groupName).getUserNames().contains(userName))
					.forEach(groupName -> missingUsersInGroups.add(groupName, userName));
		}
		return missingUsersInGroups;
	}
}
