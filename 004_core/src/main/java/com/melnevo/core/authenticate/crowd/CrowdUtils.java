package com.melnevo.core.authenticate.crowd;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.crowd.client.CrowdGroup;
import com.melnevo.core.authenticate.crowd.client.CrowdUser;
import com.melnevo.core.authenticate.crowd.client.ICrowdClient;
import com.melnevo.core.authenticate.crowd.client.ICrowdNamedEntity;
import com.melnevo.core.authenticate.crowd.client.ICrowdSearchRestriction;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserUtils;

import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods for user management in Atlassian Crowd.
 */
@SuppressWarnings("deprecation")
public class CrowdUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Property key for the user's external ID. */
	private static final String CROWD_USER_EXTERNAL_ID = "crowd.user.external-id.field";
	/**
	 * Search restriction on an entity's name; its type name is sent to Crowd as "String" through
	 * Property.getTypeName.
	 */
	private static final ICrowdSearchRestriction.PropertyCrowdSearchRestriction.Property<String> NAME_PROPERTY = new ICrowdSearchRestriction.PropertyCrowdSearchRestriction.Property<>(
			"name", String.class);

	/**
	 * Tests the connection to the given Crowd server.
	 */
	public static String testConnection(CrowdServerDescription serverDescription) {
		ICrowdClient client = createClient(serverDescription);
		try {
			// A one-result search is the cheapest authenticated call. The NULL match mode requires
			// a null value, as the restriction's constructor enforces. Only the absence of an
			// exception matters, so the result is ignored.
			ICrowdClient.ISearchResult ignored = client.search(ICrowdClient.EEntityType.USER,
					new ICrowdSearchRestriction.PropertyCrowdSearchRestriction<>(NAME_PROPERTY,
							ICrowdSearchRestriction.PropertyCrowdSearchRestriction.EMatchMode.NULL, null), 0, 1);
			// Returns null on success; any non-null string is an error message meant for display.
			return null;
		} catch (ServiceCallException e) {
			// A 401 means the application credentials were rejected, as opposed to the server
			// being unreachable.
			if (e.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
				return "Authentication at Crowd server failed";
			}
			return "Cannot connect to Crowd server: " + e.getMessage();
		}
	}

	/**
	 * Authenticates the given user credentials against the Crowd authentication
	 * server.
	 */
	public static void authenticateUser(User user, String password, CrowdServerDescription serverDescription)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(serverDescription);
		try {
			// The response body is not used; success is signalled only by the absence of a
			// ServiceCallException.
			client.authenticateUser(user.getUsername(), new ICrowdClient.PasswordBody(password));
			return;
		} catch (ServiceCallException e) {
			// Every service failure, including a wrong password or an unknown user, becomes the
			// same AuthenticationToolException.
			throw new AuthenticationToolException("Authentication failed!", e);
		}
	}

	/**
	 * Fetches the user from Crowd and, if found, writes the fresh data into the index. Returns
	 * empty without touching the index when Crowd does not know the user.
	 */
	public static Optional<User> updateOrImportUser(String username, NamedServer<CrowdServerDescription> server,
			UserIndex userIndex, IMessageBroker messageBroker) throws StorageException, AuthenticationToolException {
		Optional<User> user = findUser(username, server);
		if (user.isPresent()) {
			UserUtils.updateUserInIndex(userIndex, user.get(), null, messageBroker);
		}
		return user;
	}

	/**
	 * Looks up the user with the given username on the given Crowd server. If the
	 * user is not found, returns empty optional.
	 */
	private static Optional<User> findUser(String username, NamedServer<CrowdServerDescription> server)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(server.serverDescription());
		try {
			CrowdUser crowdUser = client.getUser(username);
			// A null body and a 404 response both mean that the user is absent.
			if (crowdUser == null) {
				return Optional.empty();
			}
			// The authenticator combines the Crowd identifier with the server name, so users from
			// different Crowd servers stay distinct.
			String authenticator = AuthenticationToolUtils.buildAuthenticator(CrowdAuthenticator.IDENTIFIER,
					server.name());
			User user = new User(crowdUser.username(), crowdUser.firstName(), crowdUser.lastName(), crowdUser.email(),
					authenticator);
			Map<String, String> details = user.getAdditionalDetailsMap();
			// The external ID is kept in the additional details so that it is stored together with
			// the user.
			details.put(CROWD_USER_EXTERNAL_ID, crowdUser.externalId());
			return Optional.of(user);
		} catch (ServiceCallException e) {
			// Only 404 counts as "not found"; every other failure is propagated, so callers can
			// tell a missing user from an unreachable server.
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				return Optional.empty();
			}
			throw new AuthenticationToolException("Fetching user failed!", e);
		}
	}

	/**
	 * Looks up the group with the given name on the given Crowd server.
	 *
	 * @throws AuthenticationEntityNotFoundException
	 *             If the group wasn't found.
	 */
	public static UserGroup findGroup(String groupName, NamedServer<CrowdServerDescription> server)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(server.serverDescription());
		try {
			// An empty call result and a 404 both map to AuthenticationEntityNotFoundException.
			CrowdGroup crowdGroup = Retrofit.executeServiceCall(client.getGroup(groupName))
					.orElseThrow(() -> new AuthenticationEntityNotFoundException("Group '" + groupName + "' was not found!"));
			// The requested group name is stored next to the name Crowd returns.
			return new UserGroup(groupName, EAuthenticationTool.CROWD, crowdGroup.name(), server.name());
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				throw new AuthenticationEntityNotFoundException("Group '" + groupName + "' was not found!", e);
			}
			throw new AuthenticationToolException("Fetching group failed!", e);
		}
	}

	/**
	 * Gets all users that are members of the given group (and not only directly
	 * nested ones). Throws {@link AuthenticationEntityNotFoundException} if the
	 * given group was not found
	 */
	public static List<String> getNestedUsersInGroup(CrowdServerDescription serverDescription, UserGroup group)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(serverDescription);
		String groupName = group.getName();
		try {
			// Integer.MAX_VALUE asks for every member in a single page; no further pages are
			// requested.
			ICrowdClient.GetNestedUsersResponse response = client.getNestedUsersOfGroup(groupName, 0, Integer.MAX_VALUE);
			// A null body is treated like a 404, meaning the group is missing.
			if (response == null) {
				throw new AuthenticationEntityNotFoundException("Group '" + groupName + "' was not found!");
			}
			// An empty group yields an empty list, not an exception.
			return CollectionUtils.map(response.nestedUsers(), CrowdUser::username);
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				throw new AuthenticationEntityNotFoundException("Group '" + groupName + "' was not found!", e);
			}
			throw new AuthenticationToolException("Fetching users from group '" + groupName + "' failed!", e);
		}
	}

	/**
	 * Gets all groups of which this user is a member (and not only directly nested
	 * ones). Throws {@link AuthenticationEntityNotFoundException} if the
	 * given user was not found.
	 */
	public static Set<String> getNestedGroupsOfUser(CrowdServerDescription serverDescription, User user)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(serverDescription);
		String username = user.getUsername();
		try {
			// Requests every group in a single page, with no paging.
			ICrowdClient.GetNestedGroupsResponse response = client.getNestedGroupsOfUser(username, 0,
					Integer.MAX_VALUE);
			if (response == null) {
				throw new AuthenticationEntityNotFoundException("User '" + username + "' was not found!");
			}
			// Collected into a set because a group reached through several nesting paths could
			// appear more than once.
			return response.nestedGroups().stream().map(CrowdGroup::name).collect(Collectors.toSet());
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				throw new AuthenticationEntityNotFoundException("User '" + username + "' was not found!", e);
			}
			throw new AuthenticationToolException("Fetching groups for user '" + username + "' failed!", e);
		}
	}

	/**
	 * Checks whether a group with the given name exists in the Crowd.
	 */
	public static boolean groupExists(CrowdServerDescription serverDescription, String groupName)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(serverDescription);
		try {
			// An empty body means the group is absent; any non-404 error still throws.
			return Retrofit.executeServiceCall(client.getGroup(groupName)).isPresent();
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				// the group is just not there
				return false;
			}
			throw new AuthenticationToolException("Fetching group failed!", e);
		}
	}

	/**
	 * Lists all users on the given server that have the given prefix in their name,
	 * up to the given limit.
	 *
	 * @param limit
	 *            The maximum number of suggestions to return. Useful if there are
	 *            potentially many matches for the given prefix
	 */
	public static List<String> listUserNamesWithPrefix(NamedServer<CrowdServerDescription> server, String prefix,
			int limit) throws AuthenticationToolException {
		return listEntityNamesWithPrefix(server, ICrowdClient.EEntityType.USER, prefix, limit);
	}

	/**
	 * Lists all entities of type {@code entityType} on the given server that
	 * have the given prefix in their name, up to the given limit.
	 *
	 * @param limit
	 *            The maximum number of suggestions to return. Useful if there are
	 *            potentially many matches for the given prefix
	 */
	private static List<String> listEntityNamesWithPrefix(NamedServer<CrowdServerDescription> server,
			ICrowdClient.EEntityType entityType, String prefix, int limit) throws AuthenticationToolException {
		ICrowdClient client = createClient(server.serverDescription());
		// With a null or empty prefix the STARTS_WITH restriction fails its non-null check. The
		// empty string itself is passed through to Crowd unchanged.
		ICrowdSearchRestriction filter = new ICrowdSearchRestriction.PropertyCrowdSearchRestriction<>(NAME_PROPERTY,
				ICrowdSearchRestriction.PropertyCrowdSearchRestriction.EMatchMode.STARTS_WITH, prefix);
		try {
			// The limit is sent to Crowd as max-results, so trimming happens on the server side.
			return client.search(entityType, filter, /* startIndex */0, limit).getResults().stream()
					.map(ICrowdNamedEntity::getName).toList();
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching " + entityType.name() + " suggestions failed!", e);
		}
	}

	/**
	 * Lists all groups on the given server that have the given prefix in their
	 * name, up to the given limit.
	 *
	 * @param limit
	 *            The maximum number of suggestions to return. Useful if there are
	 *            potentially many matches for the given prefix
	 */
	public static List<String> listGroupNamesWithPrefix(NamedServer<CrowdServerDescription> server, String prefix,
			int limit) throws AuthenticationToolException {
		return listEntityNamesWithPrefix(server, ICrowdClient.EEntityType.GROUP, prefix, limit);
	}

	/**
	 * Create authenticated client for given crowd server.
	 */
	private static ICrowdClient createClient(CrowdServerDescription serverDescription) {
		// A new client is built for every call, so changes to a server description take effect
		// immediately. The client authenticates as the configured application, not as the end
		// user.
		return Retrofit.builder(serverDescription.url)
				.withInteractionLogger(LOGGER)
				.withBasicNTLMAuthentication(serverDescription.applicationName, serverDescription.applicationPassword)
				.create(ICrowdClient.class);
	}

}
