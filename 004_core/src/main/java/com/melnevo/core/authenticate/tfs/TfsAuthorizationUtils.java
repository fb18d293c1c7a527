package com.melnevo.core.authenticate.tfs;

import com.google.common.collect.Streams;
import com.microsoft.tfs.core.clients.webservices.GroupWellKnownSIDConstants;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityPropertyScope;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.core.tfs.TfsException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;

import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities to query information from TFS.
 */
@SuppressWarnings("deprecation")
public class TfsAuthorizationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Cache of the group names per server URI. */
	private static final ConcurrentMap<String, Set<String>> GROUP_CACHE = new ConcurrentHashMap<>();
	/**
	 * Guards the expiry check and the cache clear together, so that only one caller resets the
	 * deadline and empties the cache when it passes.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Starting at the epoch makes the first call clear the cache and set the first one-hour
	 * deadline.
	 */
	private static Instant groupCacheInvalidation = Instant.EPOCH;

	/**
	 * Returns all top level groups names in TFS.
	 */
	public static Set<String> getAllGroupNames(ExternalCredentials serverCredentials) throws AuthenticationToolException {
		// Expiry is checked before the lookup, so an entry computed just before the deadline is
		// dropped at the next call after it.
		clearGroupCacheIfRequired();
		try {
			// Keyed by server URI only, so two credential sets for the same URI share one cached
			// group set. A failing computation leaves no entry, and the next call retries.
			return CollectionUtils
					.computeIfAbsentWithException(GROUP_CACHE, serverCredentials.uri, key -> computeNewGroup(serverCredentials));
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not read groups from TFS server", e);
		}
	}

	/** Removes all cached entries from {@link #GROUP_CACHE} once the cache has expired (after one hour). */
	private static void clearGroupCacheIfRequired() {
		Instant now = DateTimeUtils.now();
		synchronized (LOCK) {
			// The whole map is cleared at once, so every server's groups are refetched after the
			// hour, not per entry.
			if (now.isAfter(groupCacheInvalidation)) {
				groupCacheInvalidation = now.plus(DurationUtils.ONE_HOUR);
				GROUP_CACHE.clear();
			}
		}
	}

	/** Computes the names of the root group and its direct member groups. */
	private static Set<String> computeNewGroup(ExternalCredentials serverCredentials) throws TfsException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();
			// The lookup starts from the well-known Everyone group and goes one level down. Deeper
			// nested groups are not listed.
			TeamFoundationIdentity rootIdentity = findGroupById(identityService, GroupWellKnownSIDConstants.EVERYONE_GROUP_SID);

			// Only members of the Team Foundation identity type are read. Windows accounts and
			// groups among the members are skipped here.
			IdentityDescriptor[] groupDescriptors = Arrays.stream(rootIdentity.getMembers())
					.filter(c -> "Microsoft.TeamFoundation.Identity"
							.equals(c.getIdentityType()))
					.toArray(IdentityDescriptor[]::new);
			TeamFoundationIdentity[] groupIdentities = getIdentities(identityService, groupDescriptors);
			// The root is kept only if it is a container. Display names are collected into a set,
			// so two groups with the same display name yield one entry.
			return Stream.concat(Stream.of(rootIdentity), Arrays.stream(groupIdentities))
					.filter(TeamFoundationIdentity::isContainer).map(TeamFoundationIdentity::getDisplayName)
					.collect(Collectors.toSet());
		}
	}

	/** Returns the group with the given name from the server, if such a group exists */
	public static Optional<UserGroup> findGroupByName(ExternalCredentials serverCredentials, String serverName, String groupName)
			throws AuthenticationToolException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			// Lookup is by display name with no membership expansion. Only the name and descriptor
			// identifier are needed to build the group.
			TeamFoundationIdentity identity = connection.getIdentityManagementServiceClient()
					.readIdentity(IdentitySearchFactor.DISPLAY_NAME, groupName, MembershipQuery.NONE,
							ReadIdentityOptions.NONE);
			// A missing group becomes an empty result rather than an error. Callers decide whether
			// that is a failure.
			if (identity == null) {
				return Optional.empty();
			}
			return Optional
					.of(new UserGroup(identity.getDisplayName(), EAuthenticationTool.TFS, identity.getDescriptor()
							.getIdentifier(), serverName));
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve group '" + groupName + "' from TFS server", e);
		}
	}

	/** Returns the group with the given group ID from the server, if such a group exists. */
	public static TeamFoundationIdentity findGroupById(ExternalCredentials serverCredentials, UserGroup group)
			throws AuthenticationToolException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			// Returns null, not an exception, when no group has the stored remote ID. Callers must
			// check for null.
			return findGroupById(connection.getIdentityManagementServiceClient(), group.getRemoteGroup());
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve group '" + group.getRemoteGroup() + "' from TFS server", e);
		}
	}

	/**
	 * Returns the IDs of all (expanded) user members of the passed group for the given login name.
	 */
	public static Set<String> getUsersForGroup(ExternalCredentials serverCredentials, UserGroup group, String userLoginName)
			throws AuthenticationToolException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();

			// The group is read with expanded membership, so its members include nested users.
			// Containers are filtered out below.
			TeamFoundationIdentity groupIdentity = findGroupById(identityService, group.getRemoteGroup());

			// Members are reread without expansion. Users for whom no ID can be found are dropped,
			// and duplicate IDs collapse in the set.
			return Arrays.stream(getIdentities(identityService, groupIdentity.getMembers()))
					.filter(identity -> !identity.isContainer())
					.map(identity -> getQueryableUserId(identity, userLoginName))
					.filter(Optional<String>::isPresent)
					.map(Optional<String>::get)
					.collect(Collectors.toSet());
		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve members of group '" + group.getRemoteGroup() + "' from TFS server", e);
		}
	}

	/** Get all groups which the given user is a part of. */
	public static Set<String> getGroupsForUser(ExternalCredentials serverCredentials, User user) throws AuthenticationToolException {
		try (TfsConnection connection = new TfsConnection(serverCredentials)) {
			IIdentityManagementService2 identityService = connection.getIdentityManagementServiceClient();

			Optional<TeamFoundationIdentity> userIdentity = findUser(user, identityService);
			if (userIdentity.isEmpty()) {
				throw new AuthenticationEntityNotFoundException("User '%s' not found!".formatted(user.getUsername()));
			}

			// Expanded membership of the user includes indirect groups. Group descriptor
			// identifiers are returned, not display names.
			return Arrays.stream(getIdentities(identityService, userIdentity.get().getMemberOf()))
					.filter(TeamFoundationIdentity::isContainer)
					.map(identity -> identity.getDescriptor()
							.getIdentifier())
					.collect(Collectors.toSet());

		} catch (TfsException e) {
			throw new AuthenticationToolException("Could not retrieve groups of user '" + user.getUsername() + "' from TFS server", e);
		}
	}

	/**
	 * Finds the identity of the given user by account name, falling back to a lookup by mail address (the user name if
	 * it contains an '@', then the user's e-mail address).
	 */
	private static Optional<TeamFoundationIdentity> findUser(User user, IIdentityManagementService2 identityService) {
		TeamFoundationIdentity userIdentity = identityService.readIdentity(IdentitySearchFactor.ACCOUNT_NAME, user.getUsername(),
				MembershipQuery.EXPANDED, ReadIdentityOptions.NONE);

		// The mail-address fallback on the user name only runs when the name looks like an
		// address, which avoids a server query otherwise.
		if (userIdentity == null && user.getUsername().contains("@")) {
			userIdentity = identityService
					.readIdentity(IdentitySearchFactor.MAIL_ADDRESS, user.getUsername(), MembershipQuery.EXPANDED,
							ReadIdentityOptions.NONE);
		}

		if (userIdentity == null && !StringUtils.isEmpty(user.getEmailAddress())) {
			userIdentity = identityService
					.readIdentity(IdentitySearchFactor.MAIL_ADDRESS, user.getEmailAddress(), MembershipQuery.EXPANDED,
							ReadIdentityOptions.NONE);
		}

		return Optional.ofNullable(userIdentity);
	}

	/** Reads multiple {@link TeamFoundationIdentity}s from the given descriptor with no expansion of results. */
	private static TeamFoundationIdentity[] getIdentities(IIdentityManagementService2 identityService,
			IdentityDescriptor[] descriptors) {
		return identityService
				.readIdentities(descriptors, MembershipQuery.NONE, ReadIdentityOptions.NONE, new String[0],
						IdentityPropertyScope.NONE);
	}

	/** Returns the group with the given SID, or null if no such group exists */
	private static TeamFoundationIdentity findGroupById(IIdentityManagementService2 identityService, String groupSid) {
		return identityService.readIdentity(IdentitySearchFactor.IDENTIFIER, groupSid, MembershipQuery.EXPANDED,
				ReadIdentityOptions.NONE);
	}

	/**
	 * Tries to get the queryable user ID for the given TFS identity.
	 * <p>
	 * If a user login name is given, the identity property with that name (matched case-insensitively) is returned.
	 * Otherwise the DN property is used for Windows identities, then the Mail property, and finally the unique name.
	 */
	private static Optional<String> getQueryableUserId(TeamFoundationIdentity identity, String userLoginName) {
		// A configured login property takes priority over the defaults. If no property matches
		// that name, the lookup gets null and the result is empty.
		if (!StringUtils.isEmpty(userLoginName)) {
			CaseInsensitiveStringSet propertyNames = new CaseInsensitiveStringSet();
			// Property keys are gathered case-insensitively, so a configured name like "mail"
			// resolves to the server's actual key spelling.
			Streams.stream(identity.getProperties()).forEach(entry -> propertyNames.add((String) entry.getKey()));
			return getIdentityProperty(identity, propertyNames.get(userLoginName));
		}
		if ("System.Security.Principal.WindowsIdentity".equals(identity.getDescriptor().getIdentityType())) {
			Optional<String> userId = getIdentityProperty(identity, "DN");
			if (userId.isPresent()) {
				return userId;
			}
		}
		Optional<String> userId = getIdentityProperty(identity, "Mail");
		if (userId.isPresent()) {
			return userId;
		}
		// The unique name is the last fallback, so without a login name every non-container member
		// yields some ID.
		return Optional.of(identity.getUniqueName());
	}

	/** Looks up a string-based property of the given identity. */
	private static Optional<String> getIdentityProperty(TeamFoundationIdentity identity, String name) {
		Object property = identity.getProperty(name);
		// Null passes through here and is turned into an empty result by the emptiness check
		// below.
		if (property != null && !(property instanceof String)) {
			LOGGER.warn("Received a non-string property value for " + name + ", ignoring: " + property);
			return Optional.empty();
		}
		String value = (String) property;
		// Empty strings count as absent, so the caller falls through to the next candidate
		// property.
		if (StringUtils.isEmpty(value)) {
			return Optional.empty();
		}
		return Optional.of(value);
	}
}
