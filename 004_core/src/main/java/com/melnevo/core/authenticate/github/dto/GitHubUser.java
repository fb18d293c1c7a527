/*
 * GitHub account subclass that adds id, name and email read from JSON. Jackson builds it through
 * the no-argument constructor and sets the annotated fields directly. The getters hide null name
 * and email behind empty strings, and equals and hashCode compare login, id, name and email.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

@IndexValueClass
public class GitHubUser extends Account {

	private static final long serialVersionUID = 1L;
	@JsonProperty("id")
	private int id;
	@JsonProperty("name")
	private @Nullable String name;
	@JsonProperty("email")
	private @Nullable String email;

	/** Creates an empty GitHub user which Jackson fills during deserialization. */
	@JsonCreator
	public GitHubUser() {
	}

	/** Allows to create a GitHub user with a custom id for testing purposes */
	@TestOnly
	public GitHubUser(String login, int id, @Nullable String name, @Nullable String email) {
		this.login = login;
		this.id = id;
		this.name = name;
		this.email = email;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		// Absent or null JSON values come back as "", so callers never receive null.
		return Optional.ofNullable(name).orElse("");
	}

	public String getEmail() {
		return Optional.ofNullable(email).orElse("");
	}

	@Override
	public boolean equals(Object userObject) {
		if (this == userObject) {
			return true;
		}
		// Requiring the exact runtime class means a user never equals an organization or any
		// subclass instance with the same login.
		if (userObject == null || getClass() != userObject.getClass()) {
			return false;
		}
		GitHubUser user = (GitHubUser) userObject;
		// Name and email are compared in their raw nullable form, so a null name and an empty name
		// are unequal even though getName returns "" for both.
		return id == user.id && Objects.equals(login, user.login) &&
				Objects.equals(name, user.name) &&
				Objects.equals(email, user.email);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, keeping the two consistent for hashed
		// collections.
		return Objects.hash(login, id, name, email);
	}

}
