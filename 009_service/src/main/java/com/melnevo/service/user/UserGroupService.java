/*
 * Serves REST endpoints that list, look up, autocomplete, create, rename or edit, and delete user
 * groups. Reads pass through permission filters that keep only groups visible to the caller.
 * Writes go through hooks overridden from the element-list base class. Create, update and delete
 * run under the group index's update lock because changing a group also rewrites the group lists
 * stored in user profiles. Renaming or deleting a group also moves or removes the permissions tied
 * to its name, and the group named "Administrators" can be neither renamed nor deleted.
 */
package com.melnevo.service.user;

import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.autocomplete.PrefixPriorityComparator;
import com.melnevo.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that allows to retrieve, create, update and delete user groups.
 */
@Path("api/user-groups")
public class UserGroupService extends ElementListServiceBase<UserGroup> {

	/**
	 * Get all user groups that the current user is allowed to see.
	 */
	@GET
	@Operation(summary = "Get all user groups", description = "Retrieves all available user groups in the system.",
			tags = { "Groups", "Users" })
	@RequiresNoPermission(description = "No permissions needed, as the service will only return groups visible to " +
			"current user.")
	public List<UserGroup> getAllUserGroups() throws StorageException {
		// The list is filtered by the caller's permissions, so an unprivileged caller may get only
		// part of the index, or nothing, instead of an error.
		return PermissionFilterUtils.getVisibleGroups(getPermissions(), getGroupIndex());
	}

	/**
	 * Get names of all user groups that the current user is allowed to see.
	 */
	@GET
	@Operation(summary = "Get all user group names", description = "Retrieves the names of all available user groups " +
			"in the system.",
			tags = { "Groups", "Users" })
	@Path("names")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return group names visible to" +
			" current user.")
	public List<String> getAllUserGroupNames() throws StorageException {
		// Uses the same visibility filter as the full listing, so the two endpoints always agree
		// on which groups exist for the caller.
		return CollectionUtils
				.map(PermissionFilterUtils.getVisibleGroups(getPermissions(), getGroupIndex()), UserGroup::getName);
	}

	/** Returns the group with the given name. */
	@GET
	@RequiresBasicPermission(scope = EBasicPermissionScope.GROUPS, permissions = EBasicPermission.VIEW,
			entityPathParameter = "userGroupName")
	@Operation(summary = "Get a user group", description = "Get the user group identified by the given name.",
			tags = { "Groups", "Users" },
			responses = @ApiResponse(responseCode = "404", description = "User group with given name does not exist."))
	@Path("{userGroupName}")
	public UserGroup getUserGroup(
			@Parameter(description = "Name of the requested user group.") @PathParam(value = "userGroupName")
					String userGroupName)
			throws StorageException {
		return getElementWithExistsCheck(userGroupName);
	}

	/** Deletes the system's group with the given name. */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.GROUPS, permissions = EBasicPermission.DELETE,
			entityPathParameter = "userGroupName")
	@Operation(summary = "Delete user group", description = "Deletes the user group identified by the given name from " +
			"the system",
			tags = { "Groups", "Users" },
			responses = @ApiResponse(responseCode = "404",
					description = "User group identified by the given name does not exist in the system."))
	@Path("{userGroupName}")
	public void deleteUserGroup(
			@Parameter(description = "Name of the user group to delete") @PathParam("userGroupName") String userGroupName)
			throws StorageException {

		// The lock must come from the group index instance, since create and update take the same
		// lock and so cannot interleave with this delete.
		UserGroupIndex groupIndex = this.getIndexLayer().openGlobalIndex(UserGroupIndex.class);
		Lock updateLock = groupIndex.getUpdateLock();

		// Locking  necessary due to potential group changes in the user profiles to prevent inconsistencies
		updateLock.lock();
		// The existence check runs inside the lock, so the group cannot disappear between the
		// check and the deletion.
		try {
			UserGroup userGroup = getElementWithExistsCheck(userGroupName);

			deleteElementAndPermissions(userGroup);
		} finally {
			// Released in finally so a failed check or deletion, such as the refusal to delete
			// Administrators, does not leave the lock held.
			updateLock.unlock();
		}
	}

	/** Creates the user group specified in the request body. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_GROUPS)
	@Operation(summary = "Create user group", description = "Creates new user group.",
			tags = { "Groups", "Users" })
	public void createUserGroup(
			@RequestBody(required = true) UserGroup userGroup)
			throws StorageException {
		createElementAndPermissions(userGroup);
	}

	/**
	 * Updates the system's existing group with the new content.
	 */
	@PUT
	@RequiresBasicPermission(scope = EBasicPermissionScope.GROUPS, permissions = EBasicPermission.EDIT,
			entityPathParameter = "oldUserGroupName")
	@Operation(summary = "Update user group", description = "Updates the user group identified by the given name with " +
			"the value in the request body.",
			tags = { "Groups", "Users" })
	@Path("{oldUserGroupName}")
	public void updateUserGroup(
			@RequestBody(required = true) UserGroup newUserGroup,
			@Parameter(description = "Old name of the user group to change") @PathParam("oldUserGroupName")
					String oldUserGroupName)
			throws StorageException {
		// Takes the same update lock as create and delete, so a rename cannot race with those
		// changes to membership.
		UserGroupIndex groupIndex = this.getIndexLayer().openGlobalIndex(UserGroupIndex.class);
		Lock updateLock = groupIndex.getUpdateLock();

		updateLock.lock();
		try {
			// Looked up inside the lock so the old state compared in updateElement matches what is
			// stored while the change is applied.
			UserGroup oldUserGroup = getElement(oldUserGroupName);

			updateElement(oldUserGroup, newUserGroup);
		} finally {
			updateLock.unlock();
		}
	}

	/** Returns user groups matching the given query pattern. */
	@GET
	@Path("find")
	@Operation(summary = "Autocomplete user group name",
			tags = "Users")
	@RequiresNoPermission
	public Collection<String> autocompleteUserGroup(
			@QueryParam("token") String searchQuery,
			@QueryParam("regex") boolean regex, @QueryParam("max_matches") @DefaultValue("50") int maxResults)
			throws StorageException {
		// A null or empty token returns an empty list at once, without opening the index or
		// checking visibility.
		if (StringUtils.isEmpty(searchQuery)) {
			return Collections.emptyList();
		}

		// Only names of groups the caller may see are offered as candidates; max_matches defaults
		// to 50 when the query omits it.
		List<String> visibleUserGroupNames = CollectionUtils.map(getVisibleUserGroups(), UserGroup::getName);
		return new EntityFilterHelper<String>().filter(visibleUserGroupNames, searchQuery, regex, maxResults,
				new PrefixPriorityComparator<>(searchQuery, regex)).collect(Collectors.toList());
	}

	@Override
	protected void createPermissions(UserGroup userGroup) throws StorageException {
		// The creator becomes owner of the new group's GROUPS-scoped entry, keyed by the group
		// name.
		getPermissions()
				.createPermissionModifier()
				.makeCurrentUserOwner(EBasicPermissionScope.GROUPS, userGroup.getName());
	}

	@Override
	protected UserGroup getElement(String userGroup) throws StorageException {
		// A plain lookup with no existence check; updateUserGroup uses this directly, unlike
		// getUserGroup and deleteUserGroup.
		return getGroupIndex().getUserGroup(userGroup);
	}

	@Override
	protected void updateElement(UserGroup oldUserGroup, UserGroup newUserGroup) throws StorageException {
		String oldUserGroupName = oldUserGroup.getName();
		String newUserGroupName = newUserGroup.getName();

		// The first guard blocks renaming Administrators, so a rename can only move another group
		// onto that name.
		if (oldUserGroupName.equals("Administrators") && !newUserGroupName.equals("Administrators")) {
			throw new BadRequestException("The group Administrators can't be renamed.");
		}

		String currentUserName = this.getUser().getUsername();
		// Stops the caller dropping themselves from Administrators. Example: user u1 is in the old
		// member list, and the new list leaves u1 out while keeping the name Administrators, so
		// the request is rejected before anything is written.
		if (newUserGroupName.equals("Administrators") &&
				oldUserGroup.getUserNames().contains(currentUserName) &&
				!newUserGroup.getUserNames().contains(currentUserName)) {
			throw new BadRequestException(
					"Users aren't allowed to remove themselves from the group Administrators.");
		}

		// Membership is synced across user and group indexes first, so user profiles point at the
		// right groups before the stored group entry is replaced.
		UserGroupUtils.updateGroupMembership(oldUserGroup, newUserGroup,
				this.getIndexLayer().openGlobalIndex(UserIndex.class),
				this.getIndexLayer().openGlobalIndex(UserGroupIndex.class), this.getIndexLayer().getMessageBroker());

		// Permissions move only on a real rename. Example: renaming "Sales" to "Sales-EU" moves
		// the group's permissions to the new name; saving "Sales" unchanged skips this step.
		if (!oldUserGroupName.equals(newUserGroupName)) {
			PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
			permissionIndex.moveOrCopyGroupPermissions(oldUserGroupName, newUserGroupName, true);
		}

		// The remove must come before the set: when the name is unchanged, reversing them would
		// delete the entry just written.
		getGroupIndex().removeGroup(oldUserGroupName);
		getGroupIndex().setGroup(newUserGroup);
	}

	@Override
	protected void deleteElement(UserGroup element) throws StorageException {
		String userGroupName = element.getName();

		// The only name-based guard on deletion, so any other group can be removed here.
		if (userGroupName.equals("Administrators")) {
			throw new BadRequestException("The group Administrators can't be deleted.");
		}

		// Remove all declarations in UserIndex
		UserGroupUtils.removeAllUsersFromGroup(element, getUserIndex(), getGroupIndex(),
				this.serviceInfo.getMessageBroker());

		// Remove group from GroupIndex
		getGroupIndex().removeGroup(userGroupName);
	}

	/**
	 * Checks that the name is free and adds members under one lock, so two concurrent creates with
	 * the same name cannot both pass the check.
	 */
	@Override
	protected void createElement(UserGroup userGroup) throws StorageException {
		UserGroupIndex groupIndex = this.getIndexLayer().openGlobalIndex(UserGroupIndex.class);

		Lock updateLock = groupIndex.getUpdateLock();

		// Locking  necessary due to potential group changes in the user profiles to prevent inconsistencies
		updateLock.lock();

		try {
			UserGroup value = groupIndex.getUserGroup(userGroup.getName());
			// A duplicate name is rejected with a bad request instead of overwriting the existing
			// group.
			if (value != null) {
				throw new BadRequestException(
						"Cannot create group " + userGroup.getName() + ", group does already exist");
			}

			// The new group is passed along with its own member list and both indexes, so the
			// group and its members' profiles are updated together.
			UserGroupUtils.addToGroup(userGroup, userGroup.getUserNames(),
					this.getIndexLayer().openGlobalIndex(UserIndex.class),
					this.getIndexLayer().openGlobalIndex(UserGroupIndex.class),
					this.getIndexLayer().getMessageBroker());

		} finally {
			updateLock.unlock();
		}
	}

	@Override
	protected void deletePermissions(UserGroup deletedGroup) throws StorageException {
		String groupName = deletedGroup.getName();

		// Clears every GROUPS-scoped role assignment for this name, such as the owner entry made
		// in createPermissions.
		getPermissions()
				.createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.GROUPS, groupName);

		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		// Project roles granted to the group are removed too, so a later group with the same name
		// does not inherit them.
		permissionIndex.deleteProjectRolesForGroup(groupName);
	}

	private List<UserGroup> getVisibleUserGroups() throws StorageException {
		// Opens the group index directly, the same index that getGroupIndex returns.
		return PermissionFilterUtils.getVisibleGroups(getPermissions(), openGlobalIndex(UserGroupIndex.class));
	}

	private UserGroupIndex getGroupIndex() throws StorageException {
		return this.openGlobalIndex(UserGroupIndex.class);
	}

	private UserIndex getUserIndex() throws StorageException {
		return this.openGlobalIndex(UserIndex.class);
	}

}
