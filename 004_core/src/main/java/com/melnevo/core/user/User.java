package com.melnevo.core.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.ESubjectType;
import com.melnevo.core.permissions.ISubject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Container for all relevant information about a user.
 */
@IndexValueClass(containedInBackup = true)
public class User implements Serializable, ISubject {

	/** Avatar hash placeholder. */
	public static final String AVATAR_HASH_PLACEHOLDER = "noHash";

	/** Version used for Java serialization. */
	private static final long serialVersionUID = 1L;

	/** Property names, used for serialization. */
	private static final String USERNAME_PROPERTY = "username";
	private static final String FIRST_NAME_PROPERTY = "firstName";
	private static final String LAST_NAME_PROPERTY = "lastName";
	private static final String EMAIL_ADDRESS_PROPERTY = "emailAddress";
	private static final String AUTHENTICATOR_PROPERTY = "authenticator";
	private static final String AVATAR_HASH_PROPERTY = "avatarHash";
	/**
	 * Property used to serialize {@link #groupIds}. Used in other classes to remove the IDs.
	 */
	protected static final String GROUP_IDS_PROPERTY = "groupIds";

	/** The username. Lowercase and unique within an SCM repository. */
	@JsonProperty(USERNAME_PROPERTY)
	private final @NonNull String username;

	/** The first name. */
	@JsonProperty(FIRST_NAME_PROPERTY)
	private final String firstName;

	/** The last name. */
	@JsonProperty(LAST_NAME_PROPERTY)
	private final String lastName;

	/** The e-mail address. */
	@JsonProperty(EMAIL_ADDRESS_PROPERTY)
	private final String emailAddress;

	/** Aliases. */
	@JsonProperty("aliases")
	private final SequencedSet<String> aliases = new LinkedHashSet<>();

	/**
	 * The authentication tool via which we received the information from the user.
	 */
	@JsonProperty(AUTHENTICATOR_PROPERTY)
	private @Nullable String authenticator;

	/**
	 * All groups for the user. For user group assignment, we only consider groups, not the projects they come from
	 */
	@JsonProperty(GROUP_IDS_PROPERTY)
	private Set<String> groupIds = new HashSet<>();

	/** Additional profile information, mostly used for LDAP-imported users. */
	@JsonIgnore
	private HashMap<String, String> additionalDetails = new HashMap<>();

	/** Unique identification value for the avatar of the user. */
	@JsonProperty(AVATAR_HASH_PROPERTY)
	private String avatarHash = AVATAR_HASH_PLACEHOLDER;

	/**
	 * The constructor
	 *
	 * @param username
	 *            The username. Must be unique in an SCM repository.
	 */
	@JsonCreator
	public User(@JsonProperty(USERNAME_PROPERTY) String username, @JsonProperty(FIRST_NAME_PROPERTY) String firstName,
			@JsonProperty(LAST_NAME_PROPERTY) String lastName,
			@JsonProperty(EMAIL_ADDRESS_PROPERTY) String emailAddress,
			@JsonProperty(AUTHENTICATOR_PROPERTY) @Nullable String authenticator) {
		// The username is required; it is lowercased so that lookups are case-insensitive.
		CCSMAssert.isNotNull(username, "Username must not be null");
		this.username = username.toLowerCase();
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/**
	 * Constructor for testing.
	 */
	@VisibleForTesting
	public User(String username, String firstName, String lastName, String emailAddress,
			@Nullable String authenticator, Collection<String> aliases) {
		this(username, firstName, lastName, emailAddress, authenticator);
		// Aliases are set after the username is known, so an alias equal to the username is
		// dropped.
		setAliases(aliases);
	}

	/**
	 * The copy-constructor
	 */
	public User(User user) {
		// The aliases are copied into this instance's own set through setAliases.
		this(user.username, user.firstName, user.lastName, user.emailAddress, user.authenticator, user.aliases);
		// Group ids get a fresh set, so later group changes on the copy do not affect the
		// original.
		this.groupIds = new HashSet<>(user.groupIds);
		// The details map is shared with the original, so changing a field through one copy is
		// visible in the other.
		this.additionalDetails = user.additionalDetails;
		this.avatarHash = user.avatarHash;
	}

	/** Getter. */
	public String getFirstName() {
		return firstName;
	}

	/** Getter. */
	public String getLastName() {
		return lastName;
	}

	/** Getter. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** @see #authenticator */
	public @Nullable String getAuthenticator() {
		return authenticator;
	}

	/** @see #authenticator */
	public void setAuthenticator(@Nullable String authenticator) {
		this.authenticator = authenticator;
	}

	/** Getter. */
	public @NonNull String getUsername() {
		return username;
	}

	/** @see #avatarHash */
	public String getAvatarHash() {
		return avatarHash;
	}

	/**
	 * Returns the full name of the user, by combining first and last name.
	 * Returns the username, if first and last name are unset.
	 */
	public String getFullName() {
		// Both names empty falls back to the username; with only one name set, that name is
		// returned without a trailing space.
		if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
			return username;
		}

		if (StringUtils.isEmpty(firstName)) {
			return getLastName();
		}

		if (StringUtils.isEmpty(lastName)) {
			return getFirstName();
		}

		return getFirstName() + " " + getLastName();
	}

	/** Returns an unmodifiable view of the aliases. */
	public UnmodifiableSet<String> getAliases() {
		// The cast relies on asUnmodifiable returning an UnmodifiableSet for the given set.
		return (UnmodifiableSet<String>) CollectionUtils.asUnmodifiable(aliases);
	}

	/** Adds aliases to the user. */
	public void addAliases(String... aliases) {
		addAliases(Arrays.asList(aliases));
	}

	/** Adds aliases to the user. */
	public void addAliases(Collection<String> aliases) {
		// Insertion order of aliases is kept because the backing set is a LinkedHashSet.
		this.aliases.addAll(aliases);
		// Removing the username afterwards keeps the user's own name out of the alias set,
		// whatever was passed in.
		this.aliases.remove(username);
	}

	/** Sets the aliases of the user. Previously existing aliases will be removed. */
	public void setAliases(Collection<String> aliases) {
		this.aliases.clear();
		addAliases(aliases);
	}

	/** Add the given group to this user. */
	public void addGroup(UserGroup group) {
		// Only the group name is recorded; membership on the UserGroup side is kept separately in
		// its userNames.
		groupIds.add(group.getName());
	}

	/** Remove the given group from this user. */
	public void removeGroup(UserGroup group) {
		removeGroupByName(group.getName());
	}

	/** Remove the {@link UserGroup} with the name */
	public void removeGroupByName(String groupName) {
		groupIds.remove(groupName);
	}

	/** The names of the groups to which this user belongs. */
	public Set<String> getGroupIds() {
		// The live set is returned, so callers can change this user's groups through it.
		return groupIds;
	}

	/** @see #groupIds */
	public void setGroupIds(Set<String> groupIds) {
		// The given set is stored as is and not copied.
		this.groupIds = groupIds;
	}

	/** @see #avatarHash */
	public void setAvatarHash(String avatarHash) {
		this.avatarHash = avatarHash;
	}

	/** @see #groupIds */
	public boolean addGroupIds(Set<String> groupIds) {
		return this.groupIds.addAll(groupIds);
	}

	@Override
	public String toString() {
		// Null names are printed as "null" by string concatenation.
		return username + " (" + firstName + " " + lastName + ")";
	}

	/** UI string representation of a user. */
	public String toWebUIString() {
		return firstName + " " + lastName + " [" + username + "]";
	}

	/** See {@link #additionalDetails}. */
	public String getAdditionalField(String fieldName) {
		return getAdditionalDetailsMap().get(fieldName);
	}

	/**
	 * See {@link #additionalDetails}.
	 */
	public void setAdditionalField(String key, String value) {
		getAdditionalDetailsMap().put(key, value);
	}

	/** Returns the {@link #additionalDetails} hash map. */
	public HashMap<String, String> getAdditionalDetailsMap() {
		// Java deserialization of objects that lacked this field leaves it null, so it is created
		// lazily here.
		if (additionalDetails == null) {
			// may be null if the object was created without running the field initializers
			this.additionalDetails = new HashMap<>();
		}
		return additionalDetails;
	}

	/**
	 * See {@link #additionalDetails}.
	 */
	public void setAdditionalDetailsMap(HashMap<String, String> additionalDetailsMap) {
		this.additionalDetails = additionalDetailsMap;
	}

	@Override
	public String getSubjectId() {
		return getUsername();
	}

	@Override
	public ESubjectType getSubjectType() {
		return ESubjectType.USER;
	}
}
