/*
 * Static helpers that query Azure DevOps identities through connections built from an
 * ExternalAccount. Every helper opens its own connection from the shared ITfsConnectionFactory
 * instance and closes it with try-with-resources. Each wraps TfsException in an
 * AuthenticationToolException whose message names the group or user involved. Only the full list
 * of group names is cached, per account URI, in a process-wide cache; the group and member lookups
 * always go to the server.
 */
package com.melnevo.core.authenticate.tfs;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.ITfsConnectionFactory;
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

/** Utility class for using TFS for authorization. */
public final class TfsAuthorizationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Entries expire one hour after they are written, so group names added on the server can take
	 * up to an hour to appear. Accounts that share a URI also share an entry.
	 */
	private static final Cache<String, Set<String>> GROUP_CACHE = Caffeine.newBuilder()
			.expireAfterWrite(1, TimeUnit.HOURS).build();

	/**
	 * Gets a list of all groups names on the server
	 *
	 * @param serverAccount Azure DevOps account reference
	 */
	public static Set<String> getAllGroupNames(ExternalAccount serverAccount) throws AuthenticationToolException {
		// On a cache miss the loader queries the server with the given account. The key itself is
		// unused, so whichever account first fills an entry decides its contents for that URI.
		return CollectionUtils.computeIfAbsentWithException(GROUP_CACHE.asMap(), serverAccount.uri,
				key -> retrieveAllGroupNames(serverAccount));
	}

	private static Set<String> retrieveAllGroupNames(ExternalAccount serverAccount) throws AuthenticationToolException {
		try (ITfsConnection connection = ITfsConnectionFactory.getInstance()
				.createWithExternalAccount(serverAccount)) {
			return connection.identity().retrieveAllGroupNames();
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not read groups from TFS server", e);
		}
	}

	/**
	 * Gets the group for the given name on the given server.
	 *
	 * @param groupName The group name
	 */
	public static Optional<UserGroup> findGroupByName(ExternalAccount serverAccount, String serverName,
			String groupName) throws AuthenticationToolException {
		try (ITfsConnection connection = ITfsConnectionFactory.getInstance()
				.createWithExternalAccount(serverAccount)) {
			Set<UserGroup> foundGroups = connection.identity().getGroupsByName(serverName, groupName);
			// More than one match is logged but not rejected; the result is then whichever group
			// the set yields first, which need not be stable for an unordered set.
			if (foundGroups.size() > 1) {
				LOGGER.warn("Multiple groups found for group name '%s' on remote TFS server '%s'".formatted(groupName,
						serverName));
			}
			// Empty when the server finds no group with that name.
			return foundGroups.stream().findFirst();
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve group '" + groupName + "' from TFS server", e);
		}
	}

	/**
	 * Gets the group for the given identifier on the given server.
	 *
	 * @param group The group
	 */
	public static Optional<UserGroup> findGroupById(ExternalAccount serverAccount, String serverName, UserGroup group)
			throws AuthenticationToolException {
		try (ITfsConnection connection = ITfsConnectionFactory.getInstance()
				.createWithExternalAccount(serverAccount)) {
			// Looks the group up by its remote identifier, not by its display name.
			return connection.identity().getGroupByIdentifier(serverName, group.getRemoteGroup());
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve group '" + group.getRemoteGroup()
					+ "' from TFS server", e);
		}
	}

	/**
	 * Returns the user ids for the group.
	 *
	 * @param group the group
	 */
	public static Set<String> getUsersForGroup(ExternalAccount serverAccount, UserGroup group,
			@Nullable String userIdAttributeName) throws AuthenticationToolException {
		try (ITfsConnection connection = ITfsConnectionFactory.getInstance()
				.createWithExternalAccount(serverAccount)) {
			// A null attribute name is passed through unchanged to the identity service.
			return connection.identity().getUserIdsByGroup(group, userIdAttributeName);
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve members of group '" + group.getRemoteGroup()
					+ "' from TFS server", e);
		}
	}

	/**
	 * Get group.
	 *
	 * @param user user
	 * @return may be empty
	 */
	public static Set<String> getGroupIdsForUser(ExternalAccount serverAccount, User user, String serverName)
			throws AuthenticationToolException {
		try (ITfsConnection connection = ITfsConnectionFactory.getInstance()
				.createWithExternalAccount(serverAccount)) {
			// Only the remote identifiers are kept, so groups that share an identifier collapse to
			// one entry, and a user with no groups yields an empty set.
			return CollectionUtils.mapToSet(connection.identity().getGroupsByUser(serverName, user),
					UserGroup::getRemoteGroup);
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve groups of user '" + user.getUsername()
					+ "' from TFS server", e);
		}
	}

	private TfsAuthorizationUtils() {
		// Throwing here blocks instantiation even through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}
}
