package com.melnevo.core.authenticate.crowd;

import static com.melnevo.core.authenticate.base.AuthenticationToolUtils.buildAuthenticator;
import static com.melnevo.core.authenticate.crowd.client.ICrowdClient.EEntityType.GROUP;
import static com.melnevo.core.authenticate.crowd.client.ICrowdClient.EEntityType.USER;
import static com.melnevo.core.rest.client.Retrofit.executeServiceCall;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.crowd.client.CrowdGroup;
import com.melnevo.core.authenticate.crowd.client.CrowdUser;
import com.melnevo.core.authenticate.crowd.client.ICrowdClient;
import com.melnevo.core.authenticate.crowd.client.ICrowdClient.EEntityType;
import com.melnevo.core.authenticate.crowd.client.ICrowdClient.GetNestedGroupsResponse;
import com.melnevo.core.authenticate.crowd.client.ICrowdClient.GetNestedUsersResponse;
import com.melnevo.core.authenticate.crowd.client.ICrowdClient.PasswordBody;
import com.melnevo.core.authenticate.crowd.client.ICrowdNamedEntity;
import com.melnevo.core.authenticate.crowd.client.ICrowdSearchRestriction;
import com.melnevo.core.authenticate.crowd.client.ICrowdSearchRestriction.PropertyCrowdSearchRestriction;
import com.melnevo.core.authenticate.crowd.client.ICrowdSearchRestriction.PropertyCrowdSearchRestriction.EMatchMode;
import com.melnevo.core.authenticate.crowd.client.ICrowdSearchRestriction.PropertyCrowdSearchRestriction.Property;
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
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Utils for {@link CrowdAuthenticator}. */
public final class CrowdUtils {
	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the additional detail storing the external ID of a Crowd user. */
	private static final String CROWD_USER_EXTERNAL_ID = "crowd.user.external-id.field";

	private static final Property<String> NAME_PROPERTY = new Property<>("name", String.class);

	/** Prevent instantiation. */
	private CrowdUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Tests the connection to the given Crowd server and returns an error if one exists or null if all went as
	 * expected.
	 */
	public static @Nullable String testConnection(CrowdServerDescription serverDescription) {
		ICrowdClient client = createClient(serverDescription);

		try {
			// A minimal search with at most one result checks both reachability and application
			// credentials without depending on any particular user existing.
			client.search(ICrowdClient.EEntityType.USER, new PropertyCrowdSearchRestriction<>(NAME_PROPERTY,
					EMatchMode.NULL, null), 0, 1);
			return null;
		} catch (ServiceCallException e) {
			// A 401 means the server was reached but rejected the configured application name or
			// password.
			if (e.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
				return "Authentication at Crowd server failed";
			}
			return "Cannot connect to Crowd server: " + e.getMessage();
		}
	}

	/** Authenticates the given user at the given {@link CrowdServerDescription}. */
	public static void authenticateUser(User user, String password, CrowdServerDescription serverDescription)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(serverDescription);

		try {
			client.authenticateUser(user.getUsername(), new PasswordBody(password));
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Authentication failed!", e);
		}
	}

	/**
	 * Updates or imports the given user from Crowd. Returns the user instance, if one could be created, or empty if
	 * the user was not found or could not be updated in the index.
	 */
	public static Optional<User> updateOrImportUser(
			String username,
			NamedServer<CrowdServerDescription> server,
			UserIndex userIndex, IMessageBroker messageBroker)
			throws StorageException, AuthenticationToolException {
		Optional<User> user = findUser(username, server);

		if (user.isPresent()) {
			// A user found in Crowd but not stored in the index is reported as empty, the same as
			// a user not found.
			if (!UserUtils.updateUserInIndex(userIndex, user.get(), null, messageBroker)) {
				return Optional.empty();
			}
		}

		return user;
	}

	/**
	 * Finds the given user in Crowd and returns a {@link User} instance or empty if the user is not found.
	 */
	private static Optional<User> findUser(String username, NamedServer<CrowdServerDescription> server)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(server.serverDescription());

		try {
			CrowdUser crowdUser = client.getUser(username);
			if (crowdUser == null) {
				return Optional.empty();
			}
			// The authenticator ties the user to this particular named Crowd server, not just to
			// Crowd in general.
			String authenticator = buildAuthenticator(CrowdAuthenticator.IDENTIFIER, server.name());
			User user = new User(crowdUser.username(), crowdUser.firstName(), crowdUser.lastName(), crowdUser.email(),
					authenticator);
			Map<String, String> details = user.getAdditionalDetailsMap();
			// The external ID is stored as an additional detail so the user can be matched to the
			// Crowd entry later even if other attributes change.
			details.put(CROWD_USER_EXTERNAL_ID, crowdUser.externalId());

			return Optional.of(user);
		} catch (ServiceCallException e) {
			// A 404 is treated like a null response: the user simply does not exist; any other
			// failure is an error.
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				return Optional.empty();
			}
			throw new AuthenticationToolException("Fetching user failed!", e);
		}
	}

	/** Finds the group with the given name at the given server. */
	public static UserGroup findGroup(String groupName, NamedServer<CrowdServerDescription> server)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(server.serverDescription());

		try {
			// A group can be reported missing either by an empty result or by a 404, so both paths
			// raise the same not-found exception.
			CrowdGroup crowdGroup =
					executeServiceCall(client.getGroup(groupName))
							.orElseThrow(() -> new AuthenticationEntityNotFoundException(
									"Group '" + groupName + "' was not found!"));
			// The requested name is kept as the local group name, while the name returned by Crowd
			// is stored as the remote name.
			return new UserGroup(groupName, EAuthenticationTool.CROWD, crowdGroup.name(), server.name());
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				throw new AuthenticationEntityNotFoundException("Group '" + groupName + "' was not found!", e);
			}
			throw new AuthenticationToolException("Fetching group failed!", e);
		}
	}

	/**
	 * Returns all users in the given group in the given server description or throws if the service request failed or
	 * the group does not exist.
	 */
	public static List<String> getNestedUsersInGroup(CrowdServerDescription serverDescription,
													 UserGroup group) throws AuthenticationToolException {
		ICrowdClient client = createClient(serverDescription);
		String groupName = group.getName();

		try {
			// Requesting up to Integer.MAX_VALUE results fetches all nested members in one call
			// instead of paging.
			GetNestedUsersResponse response = client.getNestedUsersOfGroup(groupName, 0, Integer.MAX_VALUE);
			if (response == null) {
				throw new AuthenticationEntityNotFoundException("Group '" + groupName + "' was not found!");
			}
			return CollectionUtils.map(response.nestedUsers(), CrowdUser::username);
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				throw new AuthenticationEntityNotFoundException("Group '" + groupName + "' was not found!", e);
			}
			throw new AuthenticationToolException("Fetching users from group '" + groupName + "' failed!", e);
		}
	}

	/** Returns all (nested) groups of which the given {@link User} is a member. */
	public static Set<String> getNestedGroupsOfUser(CrowdServerDescription serverDescription, User user)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(serverDescription);
		String username = user.getUsername();

		try {
			GetNestedGroupsResponse response = client.getNestedGroupsOfUser(username, 0, Integer.MAX_VALUE);
			if (response == null) {
				throw new AuthenticationEntityNotFoundException("User '" + username + "' was not found!");
			}
			return response.nestedGroups().stream().map(CrowdGroup::name).collect(Collectors.toSet());

		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				throw new AuthenticationEntityNotFoundException("User '" + username + "' was not found!", e);
			}
			throw new AuthenticationToolException("Fetching groups for user '" + username + "' failed!", e);
		}
	}

	/** Checks whether the group with the given name exists on the given server. */
	public static boolean groupExists(CrowdServerDescription serverDescription, String groupName)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(serverDescription);

		try {
			return executeServiceCall(client.getGroup(groupName)).isPresent();
		} catch (ServiceCallException e) {
			if (e.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
				// A 404 means the group is absent, while other failures propagate so that a server
				// error is not mistaken for a missing group.
				return false;
			}
			throw new AuthenticationToolException("Fetching group failed!", e);
		}
	}

	/**
	 * Returns usernames starting with the given prefix via a filtered Crowd user search.
	 */
	public static List<String> listUserNamesWithPrefix(NamedServer<CrowdServerDescription> server, String prefix,
													   int limit) throws AuthenticationToolException {
		return listEntityNamesWithPrefix(server, USER, prefix, limit);
	}

	/**
	 * Returns names of entities of the given type that start with the given prefix via a filtered Crowd search.
	 */
	private static List<String> listEntityNamesWithPrefix(
			NamedServer<CrowdServerDescription> server,
			EEntityType entityType,
			String prefix, int limit)
			throws AuthenticationToolException {
		ICrowdClient client = createClient(server.serverDescription());
		ICrowdSearchRestriction filter = new PropertyCrowdSearchRestriction<>(
				NAME_PROPERTY, EMatchMode.STARTS_WITH, prefix);

		try {
			// The search starts at index 0 and is capped at limit, so the result holds at most
			// limit names in server order.
			return client.search(entityType, filter, 0, limit).getResults().stream().map(ICrowdNamedEntity::getName)
					.toList();
		} catch (ServiceCallException e) {
			throw new AuthenticationToolException("Fetching " + entityType.name() + " suggestions failed!", e);
		}
	}

	/**
	 * Returns group names starting with the given prefix via a filtered Crowd group search.
	 */
	public static List<String> listGroupNamesWithPrefix(NamedServer<CrowdServerDescription> server, String prefix,
														int limit) throws AuthenticationToolException {
		return listEntityNamesWithPrefix(server, GROUP, prefix, limit);
	}

	/** Returns a Crowd client using the given server description. */
	private static ICrowdClient createClient(CrowdServerDescription serverDescription) {
		// A new client is created for every call, so a changed server description takes effect
		// immediately; authentication uses the application's credentials, not the end user's.
		return Retrofit.builder(serverDescription.url)
				.withInteractionLogger(LOGGER)
				.withBasicNTLMAuthentication(serverDescription.applicationName, serverDescription.applicationPassword)
				.create(ICrowdClient.class);
	}
}
