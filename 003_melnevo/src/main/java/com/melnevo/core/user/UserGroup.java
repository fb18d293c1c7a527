package com.melnevo.core.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.EAuthenticationTool;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.ISubject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Class to represent a group of users.
 * This class must be used sparingly in index entities. Since its contents are mutable, changes at runtime require a further saving step that is easy to forget.
 * Backup entities do not need to take care of this because all {@link UserGroup}s are saved during the backup process anyway.
 */
@IndexValueClass(containedInBackup = true)
public class UserGroup implements Serializable, ISubject {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Names of the contained {@link User}s. */
	@JsonProperty
	private final Set<String> userNames = new HashSet<>();

    /** The name of the group. */
    @JsonProperty
    private final String name;

    /**
	 * Stores which type of authenticator was used for the group.
	 */
	@JsonProperty
	private final EAuthenticationTool authenticationTool;

    /**
	 * Name of the group on the remote server that was synced to create this
	 * group, or null for groups that were not synced.
	 */
    @JsonProperty
    private @Nullable String remoteGroup;

    /**
	 * URL of the user management server that provided the group or null for an
	 * internal group.
	 */
    @JsonProperty
    private @Nullable String remoteServer;

    /**
	 * Shorthand for {@link UserGroup#UserGroup(String, EAuthenticationTool, String, String)}
	 * for internally stored groups.
	 */
	public UserGroup(String name) {
		// Internal groups are always MELNEVO groups and have no remote group or server.
		this(name, EAuthenticationTool.MELNEVO, null, null);
	}

	/**
	 * Constructor for a {@link UserGroup}. An imported group should be of type
	 * {@link EAuthenticationTool}, a self-managed group should be of type
	 * {@link EAuthenticationTool#MELNEVO}.
	 */
	@JsonCreator
	public UserGroup(@JsonProperty String name, @JsonProperty EAuthenticationTool authenticationTool,
			@JsonProperty @Nullable String remoteGroup, @JsonProperty @Nullable String remoteServer) {
		// Only the tool is checked here; the name may be null.
		CCSMAssert.isNotNull(authenticationTool);
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/** Constructor for an internal {@link UserGroup} with the given user names. */
	@VisibleForTesting
	public UserGroup(String name, String... userNames) {
		this(name, EAuthenticationTool.MELNEVO, null, null);

		// Names are taken as given. Unlike User, they are not lowercased, while addUser stores the
		// lowercased username.
		this.userNames.addAll(Arrays.asList(userNames));
	}

	/** Adds a user to this group. */
	public void addUser(User user) {
		userNames.add(user.getUsername());
	}

	/** Removes a user from this group. */
	public void removeUser(User user) {
		userNames.remove(user.getUsername());
	}

	/** Returns the name of the group. */
	public String getName() {
		return name;
	}

	/** Returns the user names of all user in this group. */
	public UnmodifiableSet<String> getUserNames() {
		// A read-only view of the live set, so later changes to the group show through it.
		return CollectionUtils.asUnmodifiable(userNames);
	}

	/** returns true if this user group contains the given username */
	public boolean containsUser(String userName) {
		// Matching is case-sensitive, so the caller must pass the lowercase username for users
		// added through addUser.
		return userNames.contains(userName);
	}

	/**
	 * Replaces the user names currently contained within this UserGroup by the
	 * given set.
	 */
	public void setUserNames(Set<String> userNames) {
		// The final set is refilled in place rather than replaced, so the argument stays
		// independent of the group.
		this.userNames.clear();
		this.userNames.addAll(userNames);
	}

	/** Adds the given user names to this UserGroup. */
	public boolean addUserNames(Set<String> userNames) {
		// Returns true only if at least one name was new.
		return this.userNames.addAll(userNames);
	}

	/**
	 * Returns which authentication tool this group was imported from, or
	 * {@link EAuthenticationTool#MELNEVO} if it was created in Melnevo.
	 */
	public EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/** Returns true if this group was imported from the given source and server. */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, String serverName) {
		// The non-short-circuit & evaluates both sides, which has no side effects here. A null
		// serverName matches only internal groups, whose remoteServer is null.
		return this.authenticationTool == authenticationTool & Objects.equals(remoteServer, serverName);
	}

	/**
	 * Returns true if this group was imported from the given source and one of
	 * the given servers.
	 */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, Collection<String> serverNames) {
		// contains is called with a possibly null remoteServer. Whether that is allowed depends on
		// the collection passed in.
		return this.authenticationTool == authenticationTool & serverNames.contains(remoteServer);
	}

	/**
	 * Returns the name of the imported group on the server in
	 * {@link #getRemoteServer()}, or null for internal groups.
	 */
	public @Nullable String getRemoteGroup() {
		return remoteGroup;
	}

	/**
	 * Returns the URL of the server from which this group was imported, or null
	 * for internal groups.
	 */
	public @Nullable String getRemoteServer() {
		return remoteServer;
	}

	@Override
	public String toString() {
		// Returns only the name, which is also the subject ID and the key users store in groupIds.
		return name;
	}

	@Override
	public String getSubjectId() {
		return getName();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.GROUP;
	}

	/**
	 * Sets the name of the imported group on the server in
	 * {@link #getRemoteServer()}. Use null for internal groups.
	 */
	public void setRemoteGroup(@Nullable String remoteGroup) {
		this.remoteGroup = remoteGroup;
	}
}
