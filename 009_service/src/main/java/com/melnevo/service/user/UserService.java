/*
 * Serves the api/users endpoints for listing, reading, deleting and creating or updating users.
 * Read paths load users from the global UserIndex, pair each with a timestamp from
 * UserLastActivityIndex (0 when none is recorded) and return sanitized UserWithActivity copies.
 * putUser builds a User from the submitted UserData and then, under a per-username update lock,
 * checks permissions. It validates or carries over stored fields, resolves the authenticator and
 * password, writes the user and syncs group memberships. Permissions come from getPermissions()
 * and every index is opened through openGlobalIndex.
 */
package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.BearerAuthenticationHelper;
import com.melnevo.core.authenticate.IUserAuthenticator;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.authenticate.AuthenticationService;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.autocomplete.PrefixPriorityComparator;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Methods to access information about users.
 */
@Path("api/users")
public class UserService extends ApiBase implements IUserServiceApi {

	/**
	 * Used only by extractGroup, to report group ids that name no stored group.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public List<UserWithActivity> getAllUsers() throws StorageException {
		// Only users the caller may see are listed, so callers with narrow rights get a shorter
		// list rather than an error.
		List<User> users = PermissionFilterUtils.getVisibleUsers(getPermissions(), getIndex());
		UserLastActivityIndex userLastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);
		// The forEach below walks this list in step with users, so this code relies on one entry
		// per requested name in the same order; a null entry means no recorded activity.
		List<@Nullable Long> lastActivities = userLastActivityIndex
				.getLastActivityTimestampForUsers(users.stream().map(User::getUsername).toList());

		List<UserWithActivity> usersWithActivities = new ArrayList<>();
		// A null activity becomes 0, so a user who was never seen reports lastActivity 0.
		CollectionUtils.forEach(users, lastActivities, (user, lastActivity) -> usersWithActivities.add(
				UserUtils.sanitizeUser(new UserWithActivity(user, Objects.requireNonNullElse(lastActivity, 0L)))));
		return usersWithActivities;
	}

	/** {@inheritDoc} */
	@Override
	public UserWithActivity getUser(String userName) throws StorageException {
		// An absent user becomes NotFoundException, which JAX-RS turns into a 404 response.
		return doGetUser(userName)
				.orElseThrow(() -> new NotFoundException("User with username " + userName + " was not found."));
	}

	@GET
	@Path("{user}/try")
	@Operation(summary = "Try get user", description = "Returns information about one user.", tags = {
			"Users"
	})
	@ApiResponse(responseCode = "204", description = "User could not be found")
	@RequiresNoPermission(description = "The API requires the user to have View permissions on the user.")
	public @Nullable UserWithActivity tryGetUser(@PathParam("user") String userName) throws StorageException {
		// The VIEW check is done here in the body. A caller without it gets the same null as for a
		// missing user, so the two cases can't be told apart.
		if (!getPermissions().hasBasicPermission(EBasicPermissionScope.USERS, userName, EBasicPermission.VIEW)) {
			return null;
		}
		// Returning null from a JAX-RS resource method yields the 204 response declared above.
		return doGetUser(userName).orElse(null);

	}

	/**
	 * Does no permission check of its own; tryGetUser checks VIEW before calling it.
	 */
	private Optional<UserWithActivity> doGetUser(String userName) throws StorageException {
		User user = getIndex().getUser(userName);
		if (user == null) {
			return Optional.empty();
		}

		UserLastActivityIndex userLastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);
		// A one-element list is requested, so getFirst() is the only entry and may be null.
		Long lastActivity = userLastActivityIndex.getLastActivityTimestampForUsers(List.of(user.getUsername())).getFirst();

		return Optional.of(UserUtils.sanitizeUser(new UserWithActivity(user, Objects.requireNonNullElse(lastActivity, 0L))));
	}

	/** {@inheritDoc} */
	@Override
	public String deleteUsers(UserBatchOperation userBatchOperation) throws StorageException {
		// An empty batch is answered with a message and never reaches the Administrators check in
		// deleteUser.
		if (userBatchOperation.usersToDelete.isEmpty()) {
			return "No users for deletion provided!";
		}

		return deleteUser(userBatchOperation.usersToDelete);
	}

	/** {@inheritDoc} */
	@Override
	public String deleteUser(List<String> userNames) throws StorageException {
		// A missing Administrators group makes requireNonNull throw NullPointerException before
		// any deletion.
		UserGroup adminGroup = openGlobalIndex(UserGroupIndex.class).getUserGroup("Administrators");
		// subtract leaves the admins not named in the request. For admins {alice, bob} and a
		// request [alice, bob, carol] nothing is left, so the request is rejected unless bearer
		// authentication is enabled. The check counts names before the own-user and existence
		// skips below.
		if (CollectionUtils.subtract(Objects.requireNonNull(adminGroup).getUserNames(), userNames).isEmpty()
				&& !BearerAuthenticationHelper.isEnabled()) {
			throw new BadRequestException("Can't delete all users of group Administrators.");
		}

		// DELETE is checked for every name before the loop, so the loop only starts once this call
		// returns for the whole batch.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);
		UserIndex userIndex = getIndex();
		StringBuilder userDeletionStatus = new StringBuilder();
		for (String userName : userNames) {
			// The caller's own account is skipped and reported instead of failing the batch.
			if (getUser().getUsername().equals(userName)) {
				userDeletionStatus.append(userName + ": May not delete own user! \n");
				continue;
			}

			User user = userIndex.getUser(userName);
			if (user == null) {
				// Unknown names are reported, and the remaining names are still processed.
				userDeletionStatus.append(userName + ": User does not exist!\n");
				continue;
			}

			deleteUserAndProjectPermissions(userIndex, user);
		}

		// An empty string means every named user was deleted. Otherwise each skipped name is
		// listed on its own line with the reason.
		return !userDeletionStatus.isEmpty() ? "User deletion operation is ignored for following users:\n"
				+ userDeletionStatus : "";
	}

	/** Delete a user and all associated project permissions. */
	private void deleteUserAndProjectPermissions(UserIndex userIndex, User user) throws StorageException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
		EncryptedAccessKeyIndex accessKeyIndex = openGlobalIndex(EncryptedAccessKeyIndex.class);
		// Removes the user together with their group, session and access key data; project roles
		// live in PermissionIndex and are removed separately below.
		UserUtils.deleteUser(user, userIndex, userGroupIndex, sessionIndex, accessKeyIndex,
				serviceInfo.getMessageBroker());
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		permissionIndex.deleteProjectRolesForUser(user.getUsername());
	}

	/** {@inheritDoc} */
	@Override
	public void putUser(String userName, UserData userData) throws StorageException {
		// The comparison ignores case because createNewUser lowercases the name. Path "Alice" with
		// body "alice" passes, and the user is stored as "alice".
		if (!userName.equalsIgnoreCase(userData.userName)) {
			throw new BadRequestException("Username given in path and entity must match!");
		}

		// Built outside the lock from the submitted data only; fields that UserData lacks are
		// copied from the stored user inside the lock.
		User newUser = createNewUser(userData);
		UserIndex userIndex = getIndex();

		// The read of the existing user, the checks and the write all run inside this lock, so
		// concurrent puts for the same lowercased name don't interleave.
		userIndex.runWithUserUpdateLock(newUser.getUsername(), () -> {
			User existingUser = userIndex.getUser(userData.userName);
			if (existingUser == null) {
				// The create path needs CREATE_USERS, EDIT on every requested group and a valid
				// new name.
				getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);
				checkGroupEditPermissions(userData.groupIds);
				checkNewUserIsValid(newUser);
			} else {
				getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userData.userName,
						EBasicPermission.EDIT);

				// a user may change their own group membership if they have the edit permission on the groups
				Set<String> groupIdsToJoin = CollectionUtils.differenceSet(userData.groupIds,
						existingUser.getGroupIds());
				// Only groups whose membership changes need EDIT. With stored {a, b} and requested
				// {b, c}, joining covers {c} and leaving covers {a}.
				checkGroupEditPermissions(groupIdsToJoin);

				Set<String> groupIdsToLeave = CollectionUtils.differenceSet(existingUser.getGroupIds(),
						userData.groupIds);
				checkGroupEditPermissions(groupIdsToLeave);

				// Compares the stored email with the submitted one, using the stored authenticator
				// to decide whether the user came from an external system.
				checkEmailEdit(existingUser.getEmailAddress(), userData.emailAddress, existingUser.getAuthenticator());

				// keep values that are not part of the submitted user data
				newUser.setAdditionalDetailsMap(existingUser.getAdditionalDetailsMap());
				// Avatar hash and additional details are not part of UserData, so they would be
				// lost if not copied here.
				newUser.setAvatarHash(existingUser.getAvatarHash());
			}

			// The authenticator is settled before setUser, so the stored record holds the final
			// authenticator. Group sync follows and compares against the stored user's old group
			// ids.
			updatePassword(existingUser, newUser, userData);
			userIndex.setUser(newUser, serviceInfo.getMessageBroker());
			updateGroupMembershipsForUser(existingUser, newUser);

			// Only a newly created user makes the caller its owner.
			if (existingUser == null) {
				getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS,
						newUser.getUsername());
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public Collection<String> autocompleteUserName(String searchQuery, boolean regex, int maxResults)
			throws StorageException {
		// A null or empty query returns at once without loading any users.
		if (StringUtils.isEmpty(searchQuery)) {
			return Collections.emptyList();
		}
		List<User> visibleUsers = getVisibleUsers();
		// Ranking uses the full name with the query as a prefix, while matching and the returned
		// strings use toWebUIString.
		Comparator<User> userComparator = new PrefixPriorityComparator<>(searchQuery, regex,
				User::getFullName);
		return new EntityFilterHelper<>(User::toWebUIString)
				.filter(visibleUsers, searchQuery, regex, maxResults, userComparator)
				.map(User::toWebUIString)
				.collect(Collectors.toList());
	}

	private List<User> getVisibleUsers() throws StorageException {
		return PermissionFilterUtils.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class));
	}

	private UserIndex getIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class);
	}

	private static void checkNewUserIsValid(User newUser) throws BadRequestException {
		// matches() tests the whole username against the pattern. The check runs only on create,
		// so stored names are never re-validated.
		if (UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(newUser.getUsername()).matches()) {
			throw new BadRequestException("Username contains invalid characters!");
		}
		if (UserIndex.RESERVED_USERNAMES.contains(newUser.getUsername())) {
			throw new BadRequestException("Username is reserved!");
		}
		// A null authenticator is rejected only for new users; updates fall back to the stored one
		// in updatePassword.
		if (newUser.getAuthenticator() == null) {
			throw new BadRequestException("Field authenticator may not be null!");
		}
	}

	private static User createNewUser(UserData userData) {
		// Only the username is normalized to lower case; aliases and group ids are taken as sent.
		User newUser = new User(userData.userName.toLowerCase(), userData.firstName, userData.lastName,
				userData.emailAddress, userData.authenticator);
		newUser.setAliases(userData.aliases);
		newUser.setGroupIds(userData.groupIds);
		return newUser;
	}

	/**
	 * Verifies the current user has the {@link EBasicPermission#EDIT} permission on all of the given groups.
	 */
	private void checkGroupEditPermissions(Set<String> groupIds) {
		// One call covers the whole set. An empty set, as when memberships don't change, requires
		// nothing.
		getPermissions()
				.checkBasicPermissionForAll(EBasicPermissionScope.GROUPS, groupIds, EBasicPermission.EDIT);
	}

	/**
	 * Throws an exception if a user without the {@code ACCESS_ADMINISTRATIVE_SERVICES} permission attempts to
	 * change the email address of a user imported from an external authenticator.
	 */
	private void checkEmailEdit(String oldEmailAddress, String newEmailAddress, String authenticator) {
		// Holders of ACCESS_ADMINISTRATIVE_SERVICES may change any email without further checks.
		if (getPermissions().hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)) {
			return;
		}

		String authenticatorName = AuthenticationManager.getAuthenticatorName(authenticator);
		// newEmailAddress must be non-null here, since equals is called on it.
		boolean emailChanged = !newEmailAddress.equals(oldEmailAddress);

		// Both conditions must hold: a changed email on a local user is allowed, and an unchanged
		// email on an external user is allowed.
		if (emailChanged && AuthenticationToolUtils.isExternalAuthenticatorIdentifier(authenticatorName)) {
			throw new BadRequestException("Cannot change email address of user imported from external system.");
		}
	}

	private static void setAuthenticatorToUser(User user, IUserAuthenticator authenticator, byte[] newPassword) {
		// Stores the authenticator string that the resolved authenticator derives from the
		// password bytes.
		user.setAuthenticator(authenticator.generateNewAuthenticator(newPassword));
	}

	private void updateGroupMembershipsForUser(User existingUser, User newUser) throws StorageException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);

		// For a new user every requested group is added and none is removed.
		Set<String> groupsToAdd = new HashSet<>(newUser.getGroupIds());
		Set<String> groupsToRemove = new HashSet<>();
		if (existingUser != null) {
			// Set differences in both directions: stored {a, b} and new {b, c} give groupsToRemove
			// {a} and groupsToAdd {c}. Unchanged memberships cause no writes.
			groupsToRemove = new HashSet<>(existingUser.getGroupIds());
			groupsToRemove.removeAll(groupsToAdd);
			groupsToAdd.removeAll(existingUser.getGroupIds());
		}
		// Blocks only the caller removing themselves from Administrators, and answers with a 500
		// error rather than a 400.
		if (getUser().getUsername().equals(newUser.getUsername()) && groupsToRemove.contains(
		    "Administrators")) {
			throw new InternalServerErrorException(
			    "Users aren't allowed to remove themselves from the group Administrators.");
		}
		applyGroupMembershipUpdateForUser(newUser, userGroupIndex, groupsToAdd, groupsToRemove);
	}

	private void applyGroupMembershipUpdateForUser(User user, UserGroupIndex userGroupIndex, Set<String> groupsToAdd,
	                                               Set<String> groupsToRemove) throws StorageException {
		// Group ids that resolve to no group are logged and skipped, so the user is still saved
		// with them in its own group ids.
		for (String groupId : groupsToAdd) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.addUser(user);
				userGroupIndex.setGroup(group);
			}
		}
		for (String groupId : groupsToRemove) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.removeUser(user);
				userGroupIndex.setGroup(group);
			}
		}
		// Caches are invalidated when anything was to be added or removed, even if every id was
		// skipped as unknown.
		if (!groupsToAdd.isEmpty() || !groupsToRemove.isEmpty()) {
			UserGroupUtils.invalidateCaches(serviceInfo.getMessageBroker());
		}
	}

	private static UserGroup extractGroup(String groupId, UserGroupIndex userGroupIndex, User user) throws StorageException {
		UserGroup group = userGroupIndex.getUserGroup(groupId);
		if (group == null) {
			LOGGER.error("Ignored non-existent group " + groupId + " during updating group memberships for user " + user);
		}
		return group;
	}

	private void updatePassword(User existingUser, User newUser, UserData userData)
			throws BadRequestException, StorageException {
		// With no authenticator given, an existing user keeps the stored one and a new user keeps
		// the value from UserData.
		String authenticatorName = userData.authenticator;
		if (StringUtils.isEmpty(authenticatorName)) {
			if (existingUser != null) {
				newUser.setAuthenticator(existingUser.getAuthenticator());
			}
			return;
		}

		// An unknown authenticator name fails with BadRequestException before the user is changed.
		IUserAuthenticator authenticator = getUserAuthenticator(authenticatorName);

		if (existingUser == null) {
			updateAuthenticator(newUser, userData.newPassword, null, authenticatorName, null, authenticator);
			return;
		}

		// The stored authenticator must also still resolve, otherwise the update fails here.
		IUserAuthenticator existingAuthenticator = getUserAuthenticator(existingUser.getAuthenticator());

		// A switch or password reset needs both the old and the new authenticator to allow
		// switching, plus administrative access. Sessions are invalidated only when
		// updateAuthenticator reports a change.
		if (existingAuthenticator.allowsSwitching() && authenticator.allowsSwitching()) {
			getPermissions().checkAccessAdministrativeServices();
			String oldAuthenticatorName = AuthenticationManager.getAuthenticatorName(existingUser.getAuthenticator());
			if (updateAuthenticator(newUser, userData.newPassword, existingUser, authenticatorName, oldAuthenticatorName,
					authenticator)) {
				UserUtils.invalidateUserSession(newUser.getUsername(), openGlobalIndex(SessionIndex.class),
						serviceInfo.getMessageBroker());
			}
		} else {
			// user can't set the authenticator and still uses old authenticator
			newUser.setAuthenticator(existingUser.getAuthenticator());
		}
	}

	/**
	 * @param newAuthenticatorString The identifier of the authenticator that is now to be used in string format
	 * @param oldAuthenticatorString The string identifier of the old authenticator that was used or null if there was no
	 *                               previous user
	 * @return true iff the authenticator was actually updated
	 */
	private static boolean updateAuthenticator(User user, char[] newPassword, User existingUser,
			String newAuthenticatorString,
			String oldAuthenticatorString, IUserAuthenticator authenticator) {
		// Setting a password needs a non-empty password and an authenticator that allows both
		// password changes and switching. The password reaches the authenticator only as the bytes
		// passed to the callback.
		if (!AuthenticationService.isEmptyPassword(newPassword) && authenticator.allowsPasswordChanges() &&
				authenticator.allowsSwitching()) {
			// user may update their password and set a new password,
			UserUtils.wipeAfterUse(newPassword, passwordBytes -> {
				setAuthenticatorToUser(user, authenticator, passwordBytes);
				return null;
			});
			return true;
		}
		// For a new user the old name is null, so this branch sets the new name whenever the
		// authenticator allows switching.
		if (!newAuthenticatorString.equals(oldAuthenticatorString) && authenticator.allowsSwitching()) {
			// user has the permission to switch the authenticator from local to external or vice versa
			user.setAuthenticator(newAuthenticatorString);
			return true;
		}
		// Neither a password nor a new authenticator applies, so the stored value is kept; a new
		// user keeps the value from UserData.
		if (existingUser != null) {
			user.setAuthenticator(existingUser.getAuthenticator());
		}
		return false;
	}

	/** @throws BadRequestException if the authenticator is unknown or unsupported. */
	private static IUserAuthenticator getUserAuthenticator(String authenticatorName) throws BadRequestException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		// The name is first looked up as given; only if that fails and it contains ':' is a second
		// lookup tried with the name part from getAuthenticatorName.
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);
		if (authenticator == null && authenticatorName.contains(":")) {
			// authenticator may have been passed with location
			authenticator = authManager.getAuthenticator(
					AuthenticationManager.getAuthenticatorName(authenticatorName));
		}

		// Both lookups failing ends in BadRequestException naming the original input.
		if (authenticator == null) {
			throw new BadRequestException("Unknown or unsupported authenticator: " + authenticatorName);
		}
		return authenticator;
	}

	/** Holds data required to change or create a user. */
	public static class UserData {

		/**
		 * Each constant names one JSON property and is used both on the field and on the matching
		 * constructor parameter, so the two can't drift apart.
		 */
		private static final String USERNAME_PROPERTY = "username";
		private static final String FIRST_NAME_PROPERTY = "firstName";
		private static final String LAST_NAME_PROPERTY = "lastName";
		private static final String EMAIL_ADDRESS_PROPERTY = "emailAddress";
		private static final String ALIASES_PROPERTY = "aliases";
		private static final String AUTHENTICATOR_PROPERTY = "authenticator";
		private static final String GROUP_IDS_PROPERTY = "groupIds";
		private static final String NEW_PASSWORD_PROPERTY = "newPassword";

		/** User name. */
		@JsonProperty(USERNAME_PROPERTY)
		public final String userName;

		/** First name. */
		@JsonProperty(FIRST_NAME_PROPERTY)
		public final String firstName;

		/** Last name. */
		@JsonProperty(LAST_NAME_PROPERTY)
		public final String lastName;

		/** Email address. */
		@JsonProperty(EMAIL_ADDRESS_PROPERTY)
		private final String emailAddress;
		/** Names of all the aliases of this user. */
		@JsonProperty(ALIASES_PROPERTY)
		private final List<String> aliases;
		/** String identifier of the authenticator */
		@Nullable
		@JsonProperty(AUTHENTICATOR_PROPERTY)
		private final String authenticator;
		/** The groups the user is a member of. */
		@JsonProperty(GROUP_IDS_PROPERTY)
		private final Set<String> groupIds;
		/** Raw password for setting a new password */
		@JsonProperty(NEW_PASSWORD_PROPERTY)
		@Schema(type = "string")
		private final char @Nullable [] newPassword;

		/** Creates a value object for initialization. */
		@JsonCreator
		public UserData(@JsonProperty(USERNAME_PROPERTY) String userName,
						@JsonProperty(FIRST_NAME_PROPERTY) String firstName,
						@JsonProperty(LAST_NAME_PROPERTY) String lastName,
						@JsonProperty(EMAIL_ADDRESS_PROPERTY) String emailAddress,
						@JsonProperty(ALIASES_PROPERTY) List<String> aliases,
						@JsonProperty(AUTHENTICATOR_PROPERTY) String authenticator,
						@JsonProperty(GROUP_IDS_PROPERTY) Set<String> groupIds,
						@JsonProperty(NEW_PASSWORD_PROPERTY) @Schema(type = "string") char[] newPassword) {
			// Values are stored as given: nothing is copied, defaulted or null-checked here, and
			// the password stays a char array.
			this.userName = userName;
			this.firstName = firstName;
			this.lastName = lastName;
			this.emailAddress = emailAddress;
			this.aliases = aliases;
			this.authenticator = authenticator;
			this.groupIds = groupIds;
			this.newPassword = newPassword;
		}
	}

}
