/*
 * Turns each posted alias (a username, e-mail address or real name) into one output string at the
 * same position. That string is the user's web UI string when the alias resolves and the caller
 * has VIEW on that user. Otherwise it is the alias unchanged. The output therefore always has as
 * many entries as the input.
 */
package com.melnevo.service.user;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;

/** Service used to resolve user aliases. */
@Path("api/users/names/resolution")
public class UserAliasResolutionService extends ApiBase {

	/**
	 * Resolves the supplied aliases (i.e. username, e-mail address, or user real name) into their corresponding
	 * username.
	 */
	@POST
	@Consumes("application/x-www-form-urlencoded")
	@RequiresNoPermission(description =
			"This API requires VIEW permission for every resolved user. If the " +
					"permission is missing, the supplied value is returned back.")
	@Operation(summary = "Resolve username or alias", description =
			"Retrieves the usernames for the supplied aliases, usernames, full names or e-mail addresses. For users "
					+ "which cannot be resolved, the supplied value is returned back.",
			tags = {"Users", "Administration"})
	public List<String> postResolveUserAliases(
			@Parameter(description = "User aliases to resolve") @FormParam("alias") List<String> aliases)
			throws StorageException {
		return resolveUserAliases(aliases);
	}

	/**
	 * A fresh lookup is built from global storage on every request and is used for all aliases in
	 * it.
	 */
	private List<String> resolveUserAliases(List<String> aliases) throws StorageException {
		UserAliasLookup userLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());

		List<String> users = new ArrayList<>();
		for (String alias : aliases) {
			Optional<User> resolvedUser = userLookup.resolveUser(alias);
			// An unknown alias and a user the caller may not view give the same result, the alias
			// echoed back. The caller cannot tell the two apart.
			if (!resolvedUser.isPresent() || !getPermissions()
					.hasBasicPermission(EBasicPermissionScope.USERS, resolvedUser.get().getUsername(),
							EBasicPermission.VIEW)) {
				users.add(alias);
			} else {
				// The result is the user's web UI string, not the bare username checked in the
				// permission test.
				users.add(resolvedUser.get().toWebUIString());
			}
		}

		return users;
	}
}
