/*
 * Handles the SAML sign-in callback: the identity provider's form post is parsed against the
 * configured SAML server options, the matching Melnevo user is found or optionally created, and an
 * SSO response is built for that user. Lookup, creation, group synchronization and alias
 * synchronization all run in that order inside one update lock on the user name. At creation,
 * groups come from the configured default group and any delegate servers. On every sign-in, the
 * groups attribute is filtered by include and exclude patterns, and only groups marked as SAML
 * groups are then added or removed.
 */
package com.melnevo.service.authenticate.saml;

import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ServerReference;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.saml.SamlConfigurationCache;
import com.melnevo.core.authenticate.saml.SamlUser;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.authenticate.SsoAuthenticationServiceBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Receives the SAML response from the identity provider and handles the sign-in. */
@Path("api/auth/saml/authenticate")
public class SamlAuthenticationService extends SsoAuthenticationServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter name of the SAML Response XML document. */
	private static final String SAML_RESPONSE_PARAMETER = "SAMLResponse";

	/** Parameter name of the state that was sent in the request. */
	public static final String SAML_STATE_PARAMETER = "RelayState";

	/**
	 * Reachable without login because the identity provider posts the response through the user's
	 * browser before any Melnevo session exists.
	 */
	@POST
	@Operation(summary = "Handles the redirection of the SAML 2.0 Auth authentication.", description = "Redirects the user to the target in their URL.")
	@RequiresNoLogin
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response authenticate(@FormParam(SAML_RESPONSE_PARAMETER) String samlResponse,
			@FormParam(SAML_STATE_PARAMETER) @Nullable String state) throws StorageException {
		// A missing or empty SAMLResponse is rejected before any parsing; RelayState may be absent
		// and is passed on as null.
		if (StringUtils.isEmpty(samlResponse)) {
			throw new BadRequestException(
					"Invalid SAML response! Expecting parameter " + SAML_RESPONSE_PARAMETER + " in body!");
		}

		try {
			// All configured SAML server options are handed to the shared SamlConfigurationCache
			// together with the raw response, and the SAML user is taken from its result.
			SamlUser samlUser = SamlConfigurationCache.getInstance().getUserFromResponse(samlResponse, getSamlOptions()).user();
			User user = determineMelnevoUser(samlUser, getGlobalStorageSystem(), getIndexLayer().getMessageBroker());

			return buildSsoResponse(user, state);
		} catch (BadRequestException e) {
			// Only bad-request failures are logged, at debug level, and then rethrown unchanged so
			// the client still gets 400; other exceptions such as NotFoundException pass through
			// without logging.
			LOGGER.debug("Invalid SAML response", e);
			throw e;
		}
	}

	/** Finds or creates an existing Melnevo user depending on the SAML user. */
	@VisibleForTesting
	static @NonNull User determineMelnevoUser(SamlUser samlUser, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws StorageException {
		// The name derived by SamlUser serves both as the index lookup key and as the lock key
		// below.
		String userName = samlUser.getMelnevoUserName();
		UserIndex userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class);

		// The lambda runs under the index's update lock for this user name, so the find-or-create
		// and update steps for one user are kept together.
		return userIndex.computeWithUserUpdateLock(userName, () -> {
			User user = userIndex.getUser(userName);
			// createMelnevoUser returns null when auto-creation is disabled, and the next check
			// turns that into 404.
			if (user == null) {
				user = createMelnevoUser(samlUser, userName, globalStorageSystem, messageBroker);
			}

			if (user == null) {
				throw new NotFoundException(
						"User " + userName + " doesn't exist in Melnevo. Please contact your administrator.");
			}

			// Group synchronization also runs for a user created a moment ago, so a new user gets
			// both its default or delegate groups and the filtered SAML groups.
			synchronizeSamlGroups(samlUser, user, globalStorageSystem, messageBroker);

			// Aliases are synchronized last, and this step may save the user again.
			synchronizeAliases(samlUser, user, userIndex, messageBroker);

			return user;
		});
	}

	/**
	 * Synchronizes the user's groups with each group delegate server configured
	 * for the SAML server.
	 */
	private static void synchronizeDelegateGroups(SamlUser samlUser, User user, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws StorageException {
		// Each delegate server is handled on its own: a tool failure for one server is logged and
		// the loop continues, so sign-in is not blocked by it. A StorageException is not caught
		// and aborts the sign-in.
		for (ServerReference delegateServer : samlUser.getSamlServer().getGroupDelegateServers()) {
			EAuthenticationTool authenticationTool = delegateServer.authenticationTool();
			String serverName = delegateServer.serverName();
			IAuthenticationToolProvider provider = AuthenticationToolUtils.getProvider(authenticationTool,
					globalStorageSystem, messageBroker);
			try {
				// Works on the User object passed in, which for a new user has not been stored
				// yet.
				provider.createSynchronizeUserGroupsStrategy(serverName).synchronizeUserGroups(user);
			} catch (AuthenticationToolException e) {
				LOGGER.warn("Could not synchronizer user from {}: {}", authenticationTool, serverName, e);
			}
		}
	}

	/** Creates a new Melnevo user depending on the initial SAML user. */
	private static User createMelnevoUser(SamlUser samlUser, String userName, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws BadRequestException, StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		// Returning null instead of throwing lets determineMelnevoUser report the missing user
		// with its own message.
		if (!samlServer.autoCreateUsers) {
			return null;
		}

		// Attributes missing from the response default to empty strings rather than failing the
		// sign-in.
		String mail = samlUser.getFirstAttributeValue(samlServer.mailAttribute).orElse("");
		String firstName = samlUser.getFirstAttributeValue(samlServer.firstNameAttribute).orElse("");
		String lastName = samlUser.getFirstAttributeValue(samlServer.lastNameAttribute).orElse("");

		User user = new User(userName, firstName, lastName, mail, "SAML only");
		// An unset default group is skipped; a configured but unknown group aborts with 400 before
		// anything is stored, so no partial user is written.
		if (!StringUtils.isEmpty(samlServer.newUserGroup)) {
			UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
			if (groupIndex.getUserGroup(samlServer.newUserGroup) == null) {
				throw new BadRequestException("Default user group " + samlServer.newUserGroup
						+ " is not known to Melnevo. Please contact your administrator.");
			}

			UserGroupUtils.addUserToGroups(user, List.of(samlServer.newUserGroup), groupIndex);
		}

		// Delegate groups are resolved before the first save, so the stored user already has them.
		synchronizeDelegateGroups(samlUser, user, globalStorageSystem, messageBroker);

		// The user is persisted for the first time here, and caches are invalidated after the
		// save, the same order updateMelnevoGroups uses.
		globalStorageSystem.openGlobalIndex(UserIndex.class).setUser(user, messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);

		return user;
	}

	/** Gets the configured {@link SamlAuthenticationOption} entries from Melnevo. */
	private List<SamlAuthenticationOption> getSamlOptions() throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Collects every SAML multi-option configured on the server and casts each value to
		// SamlAuthenticationOption; a value of another type under this option id would fail with
		// ClassCastException.
		return CollectionUtils.map(ServerOptionRegistry
				.getServerMultiOptionAll(ESsoAuthenticatorType.SAML.getOptionId(), optionIndex)
				.values(), option -> (SamlAuthenticationOption) option);
	}

	/**
	 * Reads the configured SAML groups configured in Melnevo and the groups
	 * assigned to the user in Melnevo. Based on this the user is synchronized with
	 * these groups.
	 */
	private static void synchronizeSamlGroups(SamlUser samlUser, User user, GlobalStorageSystem globalStorageSystem,
			IMessageBroker messageBroker) throws StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		// Group synchronization is enabled per SAML server; when it is off, existing memberships
		// stay as they are.
		if (!samlServer.synchronizeGroups) {
			return;
		}
		List<String> groupNamesFromSaml = determineGroupNamesFromSamlResponse(samlUser, samlServer);

		UserGroupIndex groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		// Only the user's current groups marked as SAML groups are compared, so memberships from
		// other tools or local groups are never removed by this sync.
		List<String> groupNamesFromMelnevo = groupIndex.getGroupsForUser(user).stream()
				.filter(group -> group.getAuthenticationTool() == EAuthenticationTool.SAML).map(UserGroup::getName)
				.toList();

		// For example, Melnevo {a, b} and SAML {b, c} give remove {a} and add {c}.
		List<String> groupsToRemove = new ArrayList<>(
				CollectionUtils.differenceSet(groupNamesFromMelnevo, groupNamesFromSaml));
		List<String> groupsToAdd = new ArrayList<>(
				CollectionUtils.differenceSet(groupNamesFromSaml, groupNamesFromMelnevo));
		// Skips the save and cache invalidation when the memberships already match.
		if (groupsToRemove.isEmpty() && groupsToAdd.isEmpty()) {
			return;
		}

		// The SAML server's displayName is recorded on any group created during the update.
		updateMelnevoGroups(user, groupIndex, groupsToRemove, groupsToAdd, samlServer.displayName,
				globalStorageSystem.openGlobalIndex(UserIndex.class), messageBroker);
	}

	/**
	 * Reads the {@link SamlAuthenticationOption#groupsAttribute} attribute and
	 * returns corresponding group names including/excluding them using
	 * {@link SamlAuthenticationOption#groupsIncludePattern} and
	 * {@link SamlAuthenticationOption#groupsExcludePattern}.
	 */
	private static List<String> determineGroupNamesFromSamlResponse(SamlUser samlUser,
			SamlAuthenticationOption samlServer) {
		List<String> groupNamesFromSaml = samlUser.getAttributeValues(samlServer.groupsAttribute);

		// The patterns must match the whole group name because matches() is used, and they are
		// compiled again on each sign-in. Include runs before exclude, so exclude wins: with
		// include dev-.* and exclude dev-test, the list [dev-a, dev-test, ops] becomes [dev-a].
		if (!StringUtils.isEmpty(samlServer.groupsIncludePattern)) {
			Pattern includePattern = Pattern.compile(samlServer.groupsIncludePattern);
			groupNamesFromSaml = CollectionUtils.filter(groupNamesFromSaml,
					name -> includePattern.matcher(name).matches());
		}

		if (!StringUtils.isEmpty(samlServer.groupsExcludePattern)) {
			Pattern excludePattern = Pattern.compile(samlServer.groupsExcludePattern);
			groupNamesFromSaml = CollectionUtils.filter(groupNamesFromSaml,
					name -> !excludePattern.matcher(name).matches());
		}
		return groupNamesFromSaml;
	}

	/** Updates the user's groups */
	private static void updateMelnevoGroups(User user, UserGroupIndex groupIndex, List<String> groupsToRemove,
			List<String> groupsToAdd, String removeServer, UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException {

		// Removals run before additions; both lists come from set differences taken in opposite
		// directions, so they never share a name.
		if (!groupsToRemove.isEmpty()) {
			UserGroupUtils.removeUserFromGroups(user, groupsToRemove, groupIndex);
		}

		if (!groupsToAdd.isEmpty()) {
			// Additions are first narrowed to groups that are missing or already SAML groups, so
			// the user is not added to a same-named group from another tool.
			groupsToAdd = createMissingGroups(groupIndex, groupsToAdd, removeServer);
			UserGroupUtils.addUserToGroups(user, groupsToAdd, groupIndex);
		}

		// The user is saved even when only removals happened, and then the caches are invalidated.
		userIndex.setUser(user, messageBroker);
		UserGroupUtils.invalidateCaches(messageBroker);
	}

	/**
	 * Creates groups based on their names.
	 * 
	 * @return names of the input groups which are not from other authentication
	 *         servers.
	 */
	private static List<String> createMissingGroups(UserGroupIndex groupIndex, List<String> groupsToAdd,
			String remoteServer) throws StorageException {
		// Relies on getUserGroups returning one entry per requested name, in the same order, with
		// null for unknown names. For example, names [x, y, z], where x is unknown, y is a SAML
		// group and z comes from another tool, create x, return [x, y] and log a warning for z.
		List<UserGroup> groups = groupIndex.getUserGroups(groupsToAdd);
		List<String> filteredGroupNames = new ArrayList<>();
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i) == null) {
				// New groups use the SAML name for both name arguments and record the server name
				// passed in.
				groupIndex.setGroup(new UserGroup(groupsToAdd.get(i), EAuthenticationTool.SAML, groupsToAdd.get(i), remoteServer));
				filteredGroupNames.add(groupsToAdd.get(i));
			} else if (groups.get(i).getAuthenticationTool() == EAuthenticationTool.SAML) {
				filteredGroupNames.add(groupsToAdd.get(i));
			} else {
				LOGGER.warn(
						"Ignoring passed group {} when synchronizing SAML groups, as this group originates not from SAML.",
						groupsToAdd.get(i));
			}
		}

		return filteredGroupNames;
	}

	/**
	 * Reads the configured alias in the SAML response and associates the alias to
	 * the given Melnevo user.
	 */
	private static void synchronizeAliases(SamlUser samlUser, User user, UserIndex userIndex,
			IMessageBroker messageBroker) throws StorageException {
		SamlAuthenticationOption samlServer = samlUser.getSamlServer();
		// Alias synchronization is skipped when no alias attribute is configured or the response
		// lacks it; only the attribute's first value is used.
		if (StringUtils.isEmpty(samlServer.userAliasAttribute)) {
			return;
		}

		Optional<String> optionalAlias = samlUser.getFirstAttributeValue(samlServer.userAliasAttribute);
		if (optionalAlias.isEmpty()) {
			return;
		}

		String alias = optionalAlias.get();
		// The user is saved only when the alias is new, so repeated sign-ins with the same alias
		// write nothing, and existing aliases are never removed.
		if (!user.getAliases().contains(alias)) {
			user.addAliases(alias);
			userIndex.setUser(user, messageBroker);
		}
	}
}
