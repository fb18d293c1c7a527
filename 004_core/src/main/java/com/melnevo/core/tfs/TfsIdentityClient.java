package com.melnevo.core.tfs;

import com.google.common.collect.Streams;
import com.microsoft.tfs.core.clients.webservices.GroupWellKnownSIDConstants;
import com.microsoft.tfs.core.clients.webservices.IIdentityManagementService2;
import com.microsoft.tfs.core.clients.webservices.IdentityDescriptor;
import com.microsoft.tfs.core.clients.webservices.IdentityPropertyScope;
import com.microsoft.tfs.core.clients.webservices.IdentitySearchFactor;
import com.microsoft.tfs.core.clients.webservices.MembershipQuery;
import com.microsoft.tfs.core.clients.webservices.ReadIdentityOptions;
import com.microsoft.tfs.core.clients.webservices.TeamFoundationIdentity;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

class TfsIdentityClient implements ITfsIdentityClient {
    private static final Logger LOGGER = LogManager.getLogger();

    private final IIdentityManagementService2 service;

    TfsIdentityClient(IIdentityManagementService2 service) {
        this.service = service;
    }

    @Override
    public Set<String> retrieveAllGroupNames() throws TfsException {
        // Starts from the well-known Everyone group; its display name is part of the result too if
        // it is a container. Throws when the server does not resolve that identifier at all.
        TeamFoundationIdentity rootIdentity = findIdentityBySid(GroupWellKnownSIDConstants.EVERYONE_GROUP_SID)
                .orElseThrow(() -> new TfsException(
                        "Unable to retrieve all group names from the TFS server via the group identifier."));

        // Only descriptors of this identity type are resolved; members of other types are dropped
        // before the second server call.
        IdentityDescriptor[] groupDescriptors = Arrays.stream(rootIdentity.getMembers())
                .filter(descriptor -> "Microsoft.TeamFoundation.Identity".equals(descriptor.getIdentityType()))
                .toArray(IdentityDescriptor[]::new);
        TeamFoundationIdentity[] groupIdentities = getIdentitiesForDescriptors(groupDescriptors);
        // Non-container identities are discarded, so only group display names end up in the set;
        // equal names from different groups collapse into one entry.
        return Stream.concat(Stream.of(rootIdentity), Arrays.stream(groupIdentities)).filter(TeamFoundationIdentity::isContainer)
                .map(TeamFoundationIdentity::getDisplayName).collect(Collectors.toSet());
    }

    @Override
    public Set<UserGroup> getGroupsByName(String serverName, String groupName) {
        // NONE is enough here because toUserGroup resolves members separately; an empty or
        // unmatched name yields an empty set.
        Set<TeamFoundationIdentity> identities =
                queryIdentitiesWhereFieldIsValue(IdentitySearchFactor.DISPLAY_NAME, MembershipQuery.NONE, groupName);

        // Filter out only groups
        Set<UserGroup> groups = new HashSet<>();
        for (TeamFoundationIdentity identity : identities) {
            if (identity.isContainer()) {
                groups.add(toUserGroup(identity, serverName));
            }
        }
        return groups;
    }

    @Override
    public Optional<UserGroup> getGroupByIdentifier(String serverName, String groupIdentifier) {
        // Non-container matches are treated as not found, so a user identifier never produces a
        // group.
        Optional<TeamFoundationIdentity> identity =
                queryIdentityWhereFieldIsValue(IdentitySearchFactor.IDENTIFIER, MembershipQuery.EXPANDED,
                        groupIdentifier).filter(TeamFoundationIdentity::isContainer);
        if (identity.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(toUserGroup(identity.get(), serverName));
    }

    private UserGroup toUserGroup(TeamFoundationIdentity identity, String serverName) {
        // Callers filter on isContainer first; converting a non-container identity fails this
        // assertion.
        CCSMAssert.isTrue(identity.isContainer(), "Failed to convert non-container TFS identity to a UserGroup.");
        UserGroup group = new UserGroup(identity.getDisplayName(), EAuthenticationTool.TFS, identity.getDescriptor().getIdentifier(), serverName);
        // Costs one extra server round trip per group to resolve member descriptors into unique
        // names.
        return withAddedMembers(group, identity.getMembers());
    }

    @Override
    public Set<UserGroup> getGroupsByUser(String serverName, User user) throws AuthenticationEntityNotFoundException {
        // Throws rather than returning an empty set, so an unknown user is distinguishable from a
        // user without groups.
        TeamFoundationIdentity userIdentity =
                getIdentityFromUser(user).orElseThrow(
                        () -> new AuthenticationEntityNotFoundException("User '%s' not found!".formatted(user.getUsername())));

        Set<UserGroup> groups = new HashSet<>();
        // Resolves the groups the user belongs to; non-container entries in that list are skipped.
        for (TeamFoundationIdentity identity : getIdentitiesForDescriptors(userIdentity.getMemberOf())) {
            if (identity.isContainer()) {
                groups.add(toUserGroup(identity, serverName));
            }
        }
        return groups;
    }

    /** Adds the users represented by the given descriptors to the UserGroup. */
    private UserGroup withAddedMembers(UserGroup group, IdentityDescriptor... descriptors) {
        TeamFoundationIdentity[] identities = getIdentitiesForDescriptors(descriptors);
        // Members are added by unique name, not by the identifier used for authorization.
        group.addUserNames(Arrays.stream(identities).map(TeamFoundationIdentity::getUniqueName).collect(Collectors.toSet()));
        return group;
    }

    @Override
    public Set<String> getUserIdsByGroup(UserGroup group, @Nullable String userIdAttributeName)
            throws AuthenticationEntityNotFoundException {
        String remoteGroupIdentifier = group.getRemoteGroup();
        // The stored remote group identifier is looked up the same way as a SID, with expanded
        // membership.
        Optional<TeamFoundationIdentity> tfsGroup = findIdentityBySid(remoteGroupIdentifier);
        if (tfsGroup.isEmpty()) {
            throw new AuthenticationEntityNotFoundException(
                    "Group with the remote identifier '%s' was not found on the TFS server.".formatted(group.getRemoteGroup()));
        }

        // Only non-container members are kept, so nested groups contribute no user IDs themselves.
        // Identities whose chosen attribute is missing are dropped.
        return Arrays.stream(getIdentitiesForDescriptors(tfsGroup.get().getMembers()))
                .filter(identity -> !identity.isContainer())
                .map(identity -> getQueryableAuthorizationUserId(identity, userIdAttributeName))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    /**
     * Queries for identities whose value for the given {@code field} is one of the {@code acceptedValues}. The given
     * {@code membershipQuery} decides what data about the group membership on the retrieved identities is available in
     * memory:
     * <ul>
     *     <li>{@link MembershipQuery#NONE}: The identities contain no information about
     *     which group they are members of.</li>
     *     <li>{@link MembershipQuery#DIRECT}: Information about which groups the identities belong to is store in the
     *     {@link TeamFoundationIdentity#getMemberOf()} (only direct ownership)</li>
     *     <li>{@link MembershipQuery#EXPANDED}: Information about which users belong to the identities is stored in
     *     the {@link TeamFoundationIdentity#getMembers()} (start at the first level and then recursively downwards)</li>
     * </ul>
     */
    private Set<TeamFoundationIdentity> queryIdentitiesWhereFieldIsValue(IdentitySearchFactor field,
                                                                         MembershipQuery membershipQuery,
                                                                         String... acceptedValues) {
        // The service returns one array per accepted value; these are flattened and deduplicated
        // into one set.
        return Arrays.stream(
                service.readIdentities(field, acceptedValues, membershipQuery, ReadIdentityOptions.NONE)).flatMap(Arrays::stream).collect(Collectors.toSet());
    }

    /**
     * Queries for identities whose value for the given {@code field} is the {@code acceptedValue}. The given
     * {@code membershipQuery} decides what data about the group membership on the retrieved identities is available in
     * memory:
     * <ul>
     *     <li>{@link MembershipQuery#NONE}: The identities contain no information about
     *     which group they are members of.</li>
     *     <li>{@link MembershipQuery#DIRECT}: Information about which groups the identities belong to is store in the
     *     {@link TeamFoundationIdentity#getMemberOf()} (only direct ownership)</li>
     *     <li>{@link MembershipQuery#EXPANDED}: Information about which users belong to the identities is stored in
     *     the {@link TeamFoundationIdentity#getMembers()} (start at the first level and then recursively downwards)</li>
     * </ul>
     */
    private Optional<TeamFoundationIdentity> queryIdentityWhereFieldIsValue(IdentitySearchFactor field,
                                                                            MembershipQuery membershipQuery,
                                                                            String acceptedValue) {
        // The service may return null for no match, which becomes an empty Optional.
        return Optional.ofNullable(
                service.readIdentity(field, acceptedValue, membershipQuery, ReadIdentityOptions.NONE));
    }

    /**
     * Since TFS users can be associated to multiple queryable user IDs, this method finds
     * the relevant user identifier representing the input {@code identity} that should be
     * used for authorization measures.
     */
    private static Optional<String> getQueryableAuthorizationUserId(TeamFoundationIdentity identity,
                                                                    @Nullable String userIdAttributeName) {
        // A configured attribute overrides the DN, Mail and unique-name fallbacks, and a missing
        // value yields empty instead of falling back.
        if (!StringUtils.isEmpty(userIdAttributeName)) {
            // Property names are matched case-insensitively, so an attribute configured as "mail"
            // still finds "Mail".
            CaseInsensitiveStringSet propertyNames = new CaseInsensitiveStringSet();
            Streams.stream(identity.getProperties()).forEach(entry -> propertyNames.add((String) entry.getKey()));
            return getIdentityProperty(identity, propertyNames.get(userIdAttributeName));
        }

        // DN is tried only for Windows identities; other identity types go straight to Mail.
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
        // Unique name is the last resort, so without a configured attribute this never returns
        // empty.
        return Optional.of(identity.getUniqueName());
    }

    private static Optional<String> getIdentityProperty(TeamFoundationIdentity identity, String name) {
        Object property = identity.getProperty(name);

        // Non-string values are logged and treated as absent, not converted to text.
        if (property != null && !(property instanceof String)) {
            LOGGER.warn("Received a non-string property value for '{}', ignoring: '{}'", name, property);
            return Optional.empty();
        }

        // Empty strings count as absent so the caller moves on to the next fallback.
        return Optional.ofNullable((String) property).filter(value -> !StringUtils.isEmpty(value));
    }

    private Optional<TeamFoundationIdentity> getIdentityFromUser(User user) {
        // Depending on the user, it's sometimes needed to query with their mail or username
        // Additionally, the users can sometimes be identified by their User ID or their Mail
        Optional<TeamFoundationIdentity> userIdentity = queryIdentityWhereFieldIsValue(
                IdentitySearchFactor.ACCOUNT_NAME,
                MembershipQuery.EXPANDED, user.getUsername());
        // Mail lookup with the username is tried only when it looks like an address (contains
        // "@").
        if (userIdentity.isEmpty() && user.getUsername().contains("@")) {
            userIdentity = queryIdentityWhereFieldIsValue(IdentitySearchFactor.MAIL_ADDRESS,
                    MembershipQuery.EXPANDED, user.getUsername());
        }
        // Last attempt uses the stored email address, skipped when it is null or empty.
        if (userIdentity.isEmpty() && !StringUtils.isEmpty(user.getEmailAddress())) {
            userIdentity = queryIdentityWhereFieldIsValue(
                    IdentitySearchFactor.MAIL_ADDRESS,
                    MembershipQuery.EXPANDED, user.getEmailAddress());
        }
        return userIdentity;
    }

    private TeamFoundationIdentity[] getIdentitiesForDescriptors(IdentityDescriptor[] descriptors) {
        // No membership and no properties are requested, so returned identities carry only basic
        // data.
        return service.readIdentities(descriptors, MembershipQuery.NONE, ReadIdentityOptions.NONE, new String[0],
                IdentityPropertyScope.NONE);
    }

    private Optional<TeamFoundationIdentity> findIdentityBySid(String groupSid) {
        return queryIdentityWhereFieldIsValue(IdentitySearchFactor.IDENTIFIER, MembershipQuery.EXPANDED, groupSid);
    }
}
