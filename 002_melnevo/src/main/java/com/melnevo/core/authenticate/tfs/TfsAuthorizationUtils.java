package com.melnevo.core.authenticate.tfs;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.TfsConnectionFactory;
import com.melnevo.core.tfs.TfsException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Helper class for requests to TFS authorization servers
 */
public final class TfsAuthorizationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keyed by server URI, so accounts sharing one URI share the cached group names. Entries
	 * expire one hour after they are written, so new groups show up only after that.
	 */
	private static final Cache<String, Set<String>> GROUP_CACHE = Caffeine.newBuilder()
			.expireAfterWrite(1, TimeUnit.HOURS).build();

	/**
	 * Returns all names of groups from the server, used for auto-completion. Caches
	 * the result for up to an hour to avoid unnecessary additional load on the TFS
	 * server.
	 */
	public static Set<String> getAllGroupNames(ExternalAccount serverAccount) throws AuthenticationToolException {
		// A failed retrieval throws and caches nothing, so the next call tries the server again.
		return CollectionUtils.computeIfAbsentWithException(GROUP_CACHE.asMap(), serverAccount.uri,
				key -> retrieveAllGroupNames(serverAccount));
	}

	/**
	 * Loads a list of all group names that exist on the server
	 */
	private static Set<String> retrieveAllGroupNames(ExternalAccount serverAccount)
			throws AuthenticationToolException {
		// Every helper opens its own connection and closes it before returning, so no connection
		// outlives a single request.
		try (ITfsConnection connection = TfsConnectionFactory.createWithExternalAccount(serverAccount)) {
			return connection.identity().retrieveAllGroupNames();
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not read groups from TFS server", e);
		}
	}

	/**
	 * Finds a group based on its name in the given server description
	 */
	public static Optional<UserGroup> findGroupByName(ExternalAccount serverAccount, String serverName, String groupName)
			throws AuthenticationToolException {
		try (ITfsConnection connection = TfsConnectionFactory.createWithExternalAccount(serverAccount)) {
			Set<UserGroup> foundGroups = connection.identity().getGroupsByName(serverName, groupName);
			// Names can be ambiguous on the server; with more than one match, the first one the
			// stream yields is taken after the warning, and which one that is depends on the set's
			// iteration order.
			if (foundGroups.size() > 1) {
				LOGGER.warn("Multiple groups found for group name '%s' on remote TFS server '%s'"
						.formatted(groupName, serverName));
			}

			return foundGroups.stream()
					.findFirst();
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve group '" + groupName + "' from TFS server", e);
		}
	}

	/**
	 * Finds a group based on its unique identifier in the given server description
	 */
	public static Optional<UserGroup> findGroupById(ExternalAccount serverAccount, String serverName, UserGroup group) throws AuthenticationToolException {
		try (ITfsConnection connection = TfsConnectionFactory.createWithExternalAccount(serverAccount)) {
			// The lookup uses the stored remote group id, not the display name.
			return connection.identity().getGroupByIdentifier(serverName, group.getRemoteGroup());
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve group '" + group.getRemoteGroup() + "' from TFS " +
					"server", e);
		}
	}


	/**
	 * Returns all users that are member of the given group
	 */
	public static Set<String> getUsersForGroup(ExternalAccount serverAccount, UserGroup group,
											   @Nullable String userIdAttributeName) throws AuthenticationToolException {
		try (ITfsConnection connection = TfsConnectionFactory.createWithExternalAccount(serverAccount)) {
			return connection.identity().getUserIdsByGroup(group, userIdAttributeName);
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve members of group '" + group.getRemoteGroup() +
					"' from TFS server", e);
		}
	}

	/**
	 * Retrieves the groups of a user and returns the set of their remote group
	 * ids.
	 */
	public static Set<String> getGroupIdsForUser(ExternalAccount serverAccount, User user, String serverName) throws AuthenticationToolException {
		try (ITfsConnection connection = TfsConnectionFactory.createWithExternalAccount(serverAccount)) {
			// Only the remote ids are returned, which is what group synchronization compares
			// against.
			return CollectionUtils.mapToSet(connection.identity().getGroupsByUser(serverName, user),
					UserGroup::getRemoteGroup);
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve groups of user '" + user.getUsername() +
					"' from TFS server", e);
		}
	}

	/**
	 * Instantiation is not supported
	 */
	private TfsAuthorizationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
