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
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Contains information about a user individually. */
@IndexValueClass(containedInBackup = true)
public class User implements Serializable, ISubject {

    /**
     * Default avatar hash until setAvatarHash supplies a real one.
     */
    private static final String AVATAR_HASH_PLACEHOLDER = "noHash";

    /** Version for serialization. */
    private static final long serialVersionUID = 1;

    /** Property name */
    protected static final String GROUP_IDS_PROPERTY = "groupIds";

    /** Username. In the standard case, this is the user's unique id. */
    @JsonProperty
    private final @NonNull String username;

    /** First name. */
    @JsonProperty
    private final String firstName;

    /** Last name. */
    @JsonProperty
    private final String lastName;

    /** Email address. */
    @JsonProperty
    private final String emailAddress;

    /**
     * Alias names that this user is also known by. This can be for example
     * version control system user names that this user is known by.
     */
    @JsonProperty
    private final SequencedSet<String> aliases = new LinkedHashSet<>();

    /**
     * Stores which type of authenticator was used for the account. Can be null
     * for users that were implicitly added by Melnevo (e.g. Git user names)
     */
    @JsonProperty
    private @Nullable String authenticator;

    /** The IDs of groups to which the user belongs. */
    @JsonProperty
    private Set<String> groupIds = new HashSet<>();

    /**
     * A map containing additional details about the user e.g. that are
     * retrieved from the user management
     */
    @JsonIgnore
    private HashMap<String, String> additionalDetails = new HashMap<>();

    /** The avatar hash. */
    @JsonProperty
    private String avatarHash = User.AVATAR_HASH_PLACEHOLDER;

    /**
     * Constructor for user. The username must be non-null, and will always be
     * converted to lowercase internally.
     */
    @JsonCreator
    public User(@JsonProperty String username, @JsonProperty String firstName, @JsonProperty String lastName,
            @JsonProperty String emailAddress, @JsonProperty @Nullable String authenticator) {
        // Checked before toLowerCase, which would otherwise fail on null.
        CCSMAssert.isNotNull(username, "Username must not be null");
        // Lowercasing makes usernames case-insensitive everywhere they are compared, including
        // alias removal and group membership.
        this.username = username.toLowerCase();
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.authenticator = authenticator;
    }

    /**
     * Constructor for user. The username must be non-null, and will always be
     * converted to lowercase internally.
     */
    @VisibleForTesting
    public User(String username, String firstName, String lastName, String emailAddress,
            @Nullable String authenticator,
            Collection<String> aliases) {
        this(username, firstName, lastName, emailAddress, authenticator);

        // Goes through setAliases so that the username itself is dropped from the aliases.
        setAliases(aliases);
    }

    /**
     * Constructor for copying a user. Note that the user's groups are shallowly
     * copied and thus need to be added manually to another instance.
     */
    public User(User user) {
        // Passing the aliases through the constructor creates a fresh LinkedHashSet, so the copy's
        // aliases are independent of the original.
        this(user.username, user.firstName, user.lastName, user.emailAddress, user.authenticator,
                user.aliases);

        // Group IDs are copied into a new set, so changing the copy's groups does not affect the
        // original. The UserGroup objects themselves still list only the original.
        this.groupIds = new HashSet<>(user.groupIds);
        // The additional details map is shared, not copied. setAdditionalField on either user is
        // visible through both.
        this.additionalDetails = user.additionalDetails;
        this.avatarHash = user.avatarHash;
    }

    /** Returns the first name of the user. */
    public String getFirstName() {
        return firstName;
    }

    /** Returns the last name of the user. */
    public String getLastName() {
        return lastName;
    }

    /** Returns the email address of the user. */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Returns the type of authenticator used for this user. Can be null for
     * users that were implicitly added by Melnevo (e.g. Git user names).
     */
    public @Nullable String getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(@Nullable String authenticator) {
        this.authenticator = authenticator;
    }

    /** Returns the username. This is already transformed to lowercase. */
    public @NonNull String getUsername() {
        return username;
    }

    /** Returns the hashed mail address. */
    public String getAvatarHash() {
        return avatarHash;
    }

    /**
     * Returns the full name of the user (using the first and last name if
     * available and otherwise his username).
     */
    public String getFullName() {
        // Empty and null names are treated alike and fall back to the username.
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

    /** Returns the alias names of this user. */
    public UnmodifiableSet<String> getAliases() {
        // A read-only view. The aliases keep the order in which they were added.
        return CollectionUtils.asUnmodifiable(aliases);
    }

    /** Add aliases to the user. */
    public void addAliases(String... aliases) {
        addAliases(Arrays.asList(aliases));
    }

    /** Add aliases to the user. */
    public void addAliases(Collection<String> aliases) {
        this.aliases.addAll(aliases);
        // Removal happens after adding, so a user never lists its own username as an alias. The
        // username is lowercase, so an alias matching it only in different case stays.
        this.aliases.remove(username);
    }

    /** Set the aliases of a user, i.e. replace with the given ones. */
    public void setAliases(Collection<String> aliases) {
        this.aliases.clear();
        addAliases(aliases);
    }

    /** Add this user to the given group. */
    public void addGroup(UserGroup group) {
        groupIds.add(group.getName());
    }

    /** Remove this user from the given group. */
    public void removeGroup(UserGroup group) {
        removeGroupByName(group.getName());
    }

    /** Remove this user from the group with the given name. */
    public void removeGroupByName(String groupName) {
        groupIds.remove(groupName);
    }

    /** Returns the IDs of groups to which this user belongs. */
    public Set<String> getGroupIds() {
        // Returns the live set. Callers that modify it change this user's groups.
        return groupIds;
    }

    /**
     * Replaces this user's group membership with the group IDs in the given
     * {@link Set}.
     */
    public void setGroupIds(Set<String> groupIds) {
        // Stores the given set itself, not a copy.
        this.groupIds = groupIds;
    }

    /** Sets the hash of the user's email address */
    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    /**
     * Adds all elements of the given {@link Set} directly to this user's groups
     * field without replacing it e.g. the same as calling {@link #addGroup}
     * individually.
     */
    public boolean addGroupIds(Set<String> groupIds) {
        // Returns true only if at least one ID was not already present.
        return this.groupIds.addAll(groupIds);
    }

    @Override
    public String toString() {
        return username + " (" + firstName + " " + lastName + ")";
    }

    /** Returns a nice user representation for the web UI */
    public String toWebUIString() {
        return firstName + " " + lastName + " [" + username + "]";
    }

	/** Get a field, which may be saved in additionalDetails. */
	public String getAdditionalField(String fieldName) {
		return getAdditionalDetailsMap().get(fieldName);
	}

	/** Set a field in the additional details map. */
	public void setAdditionalField(String key, String value) {
		getAdditionalDetailsMap().put(key, value);
	}

	/** Get the additional details map. This map is used for serialization. */
	public HashMap<String, String> getAdditionalDetailsMap() {
		// Lazily initialized, because a deserialized instance or setAdditionalDetailsMap(null) can
		// leave the field null.
		if (additionalDetails == null) {
			additionalDetails = new HashMap<>();
		}
		return additionalDetails;
	}

	/** Set the additional details map. This map is used for serialization. */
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

	@Override
	public boolean equals(Object o) {
		if (o instanceof User user) {
			// Compares every field, including groups, details and avatar hash, so two objects for
			// the same username can be unequal. It is consistent with hashCode below.
			return Objects.equals(username, user.username) && Objects.equals(firstName, user.firstName)
					&& Objects.equals(lastName, user.lastName) && Objects.equals(emailAddress, user.emailAddress)
					&& Objects.equals(aliases, user.aliases) && Objects.equals(authenticator, user.authenticator)
					&& Objects.equals(groupIds, user.groupIds)
					&& Objects.equals(additionalDetails, user.additionalDetails)
					&& Objects.equals(avatarHash, user.avatarHash);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, firstName, lastName, emailAddress, aliases, authenticator, groupIds, additionalDetails,
				avatarHash);
	}
}
