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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A user group (simpler than roles).
 */
@IndexValueClass(containedInBackup = true)
public class UserGroup implements Serializable, ISubject {

	/** Version used for Java serialization. */
	private static final long serialVersionUID = 1L;

	/** Property names (serialization). */
	private static final String NAME_PROPERTY = "name";
	private static final String AUTHENTICATION_TOOL_PROPERTY = "authenticationTool";
	private static final String REMOTE_GROUP_PROPERTY = "remoteGroup";
	private static final String REMOTE_SERVER_PROPERTY = "remoteServer";

	/** The usernames of the grouped users. */
	@JsonProperty("userNames")
	private final Set<String> userNames = new HashSet<>();

	/** The name of the group. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The {@link EAuthenticationTool} this group originates from */
	@JsonProperty(AUTHENTICATION_TOOL_PROPERTY)
	private final EAuthenticationTool authenticationTool;

	/** Name of the group in the remote system */
	@JsonProperty(REMOTE_GROUP_PROPERTY)
	private @Nullable String remoteGroup;

	/** Name of the remote server (e.g. specific LDAP server). */
	@JsonProperty(REMOTE_SERVER_PROPERTY)
	private @Nullable String remoteServer;

	/** The constructor for a non-remote UserGroup. */
	public UserGroup(String name) {
		this(name, EAuthenticationTool.MELNEVO, null, null);
	}

	/** The constructor for the UserGroup. */
	@JsonCreator
	public UserGroup(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(AUTHENTICATION_TOOL_PROPERTY) EAuthenticationTool authenticationTool,
			@JsonProperty(REMOTE_GROUP_PROPERTY) @Nullable String remoteGroup,
			@JsonProperty(REMOTE_SERVER_PROPERTY) @Nullable String remoteServer) {
		// The authentication tool must be set; the name is not checked here.
		CCSMAssert.isNotNull(authenticationTool);
		this.name = name;
		this.authenticationTool = authenticationTool;
		this.remoteGroup = remoteGroup;
		this.remoteServer = remoteServer;
	}

	/**
	 * Constructor for testing.
	 */
	@VisibleForTesting
	public UserGroup(String name, String... userNames) {
		this(name, EAuthenticationTool.MELNEVO, null, null);
		// Usernames are added as given, without the lowercasing that User applies.
		this.userNames.addAll(Arrays.asList(userNames));
	}

	/** Adds a user to the group. */
	public void addUser(User user) {
		// Stores the lowercased username from User, so containsUser must be called with the
		// lowercase form.
		userNames.add(user.getUsername());
	}

	/** Removes a user from the group. */
	public void removeUser(User user) {
		userNames.remove(user.getUsername());
	}

	/** Getter. */
	public String getName() {
		return name;
	}

	/** Getter. */
	public UnmodifiableSet<String> getUserNames() {
		// The returned view is read-only, so membership changes go through the methods of this
		// class.
		return CollectionUtils.asUnmodifiable(userNames);
	}

	/** Whether the userName is in the Group */
	public boolean containsUser(String userName) {
		return userNames.contains(userName);
	}

	/** Replaces the user names by the provided ones. */
	public void setUserNames(Set<String> userNames) {
		this.userNames.clear();
		this.userNames.addAll(userNames);
	}

	/**
	 * Adds the specified user names to the group. True iff group was modified.
	 */
	public boolean addUserNames(Set<String> userNames) {
		return this.userNames.addAll(userNames);
	}

	/** @see #authenticationTool */
	public EAuthenticationTool getAuthenticationTool() {
		return authenticationTool;
	}

	/** The group comes from the given remote system iff the given source data match. */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, String serverName) {
		// Non-short-circuit AND gives the same result as && here; both comparisons are always
		// evaluated. A local group with null server matches only a null serverName.
		return this.authenticationTool == authenticationTool & Objects.equals(remoteServer, serverName);
	}

	/**
	 * Returns true if this group was imported from the given source and one of
	 * the given servers.
	 */
	public boolean originatesFrom(EAuthenticationTool authenticationTool, Collection<String> serverNames) {
		return this.authenticationTool == authenticationTool & serverNames.contains(remoteServer);
	}

	/** @see #remoteGroup */
	public @Nullable String getRemoteGroup() {
		return remoteGroup;
	}

	/** @see #remoteServer */
	public @Nullable String getRemoteServer() {
		return remoteServer;
	}

	@Override
	public String toString() {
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

	/** @see #remoteGroup */
	public void setRemoteGroup(@Nullable String remoteGroup) {
		this.remoteGroup = remoteGroup;
	}
}
