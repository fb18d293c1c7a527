/*
 * Finds users visible to the caller that either have no authenticator or have a username the
 * forbidden-characters pattern matches. The GET endpoint only reports them. The POST endpoint
 * repairs them. Both go through getInvalidUsers, so under the same permissions the set repaired is
 * the set reported. A user with a bad name is deleted through UserUtils along with its group,
 * session and access-key indexes. Any other invalid user gets the authenticator "DenyAll" and is
 * written back. Both endpoints answer in plain text, one line per user.
 */
package com.melnevo.service.user;

import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.melnevo.accesskeys.EncryptedAccessKeyIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

/** Debug services to find and fix invalid user entries in the User Index. */
@Path("api/debug/invalid-users")
public class DebugInvalidUserService extends ApiBase {

	/** Returns a list of invalid users */
	@GET
	@Produces("text/plain")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get invalid users", description = "Returns the inconsistent users.", tags = "Debugging")
	public String getInvalidUsers() throws StorageException {
		// Only users the caller's permissions make visible are checked, so two admins may see
		// different results.
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		List<User> invalidUsers = getInvalidUsers(userIndex);
		if (invalidUsers.size() == 0) {
			return "All good!";
		}
		StringBuilder result = new StringBuilder("Invalid users:\n\n");
		for (User invalidUser : invalidUsers) {
			result.append(formatUser(invalidUser));
			// If the authenticator is null, StringBuilder.append writes the text "null". That is
			// exactly the case this endpoint reports.
			result.append(" authenticator = ");
			result.append(invalidUser.getAuthenticator());
			result.append("\n");
		}
		return result.toString();
	}

	/** Returns a list of invalid users with fixing infos for these users */
	@POST
	@Produces("text/plain")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Fix invalid users", description = "Returns invalid users and deletes/fixes them. The authenticator for users without a valid authentication method will be set to 'DenyAll' and users with invalid characters in their username will be deleted (otherwise, nothing is changed).", tags = "Debugging")
	public String fixInvalidUsers() throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		List<User> invalidUsers = getInvalidUsers(userIndex);
		if (invalidUsers.size() == 0) {
			return "No invalid users found. Nothing to do.";
		}
		StringBuilder result = new StringBuilder();
		for (User invalidUser : invalidUsers) {
			// The name is checked first. A user failing both checks is deleted, not given DenyAll.
			if (!hasValidUsername(invalidUser)) {
				deleteUser(invalidUser, userIndex);
				result.append("Deleted user with invalid username: ");
				result.append(formatUser(invalidUser));
				result.append("\n");
				continue;
			}
			// Reaching this line means the username is valid, so the user was flagged because its
			// authenticator is null.
			fixAuthenticator(invalidUser, userIndex);
			result.append("Fixed authenticator for user ");
			result.append(formatUser(invalidUser));
			result.append("\n");
		}
		return result.toString();
	}

	private void fixAuthenticator(User invalidUser, UserIndex userIndex) throws StorageException {
		// "DenyAll" makes the authenticator non-null, so the user is no longer reported by later
		// calls.
		invalidUser.setAuthenticator("DenyAll");
		userIndex.setUser(invalidUser, serviceInfo.getMessageBroker());
	}

	private void deleteUser(User invalidUser, UserIndex userIndex) throws StorageException {
		// These indexes are opened again for each deleted user, because UserUtils.deleteUser needs
		// all of them together with the user index.
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
		EncryptedAccessKeyIndex accessKeyIndex = openGlobalIndex(EncryptedAccessKeyIndex.class);
		UserUtils.deleteUser(invalidUser, userIndex, userGroupIndex, sessionIndex, accessKeyIndex,
				serviceInfo.getMessageBroker());
	}

	private static String formatUser(User invalidUser) {
		return String.format("%s %s [%s]", invalidUser.getFirstName(), invalidUser.getLastName(),
				invalidUser.getUsername());
	}

	/**
	 * A user is invalid if either check fails. The result list keeps the order of the
	 * visible-users list.
	 */
	private List<User> getInvalidUsers(UserIndex userIndex) throws StorageException {
		return PermissionFilterUtils.getVisibleUsers(getPermissions(), userIndex).stream()
				.filter(user -> !hasAuthenticatorSet(user) || !hasValidUsername(user))
				.collect(Collectors.toList());
	}

	private static boolean hasAuthenticatorSet(User user) {
		return user.getAuthenticator() != null;
	}

	private static boolean hasValidUsername(User user) {
		// matches() tests the whole username against the pattern, not a substring. A name is valid
		// only when the full string does not match.
		return !UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches();
	}

}
